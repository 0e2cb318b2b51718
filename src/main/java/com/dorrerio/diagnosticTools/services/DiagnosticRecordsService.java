/*
 * Base class for services that store diagnostic tool records as JSON documents through a
 * CrudRepository fetched from DBManagerFactory when the object is built. Every CRUD method targets
 * the collection named in CAV_DIAGNOSTICS_TOOL_RECORDS, so setCollectionName must run first when a
 * per-tr collection is wanted. The single-record methods treat a repository reply as failed when
 * it carries a non-null "msg" and a false "status". They then append a description to the caller's
 * StringBuffer and return false or null, and caught exceptions are reported the same way. insert
 * keeps the new record's id in objectId.
 */
package com.dorrerio.diagnosticTools.services;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.google.gson.Gson;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class DiagnosticRecordsService {

    private static final String className = "DiagnosticsRecords";
    private static final Logger logger = LogManager.getLogger(DiagnosticRecordsService.class);

    /**
     * Tool type used in every error message and as the "type" filter value in list(StringBuffer);
     * it must be set before that call, which dereferences it outside any try block.
     */
    protected DiagnosticConstants.DiagnosticToolEnum diagnosticToolEnum;
    /**
     * Defaults to -1; setCollectionName uses its own argument and does not read this field.
     */
    protected int tr = -1;
    private CrudRepository crudRepository;
    /**
     * Info logs in this class are written only while this is above zero; error logs are not gated
     * by it.
     */
    protected int debugLevel = 5;
    protected Gson gson;
    protected String ndcIP = null;
    protected int ndcPort = -1;
    /**
     * Holds the string form of the reply's "_id" after a successful insert; null until then, and
     * overwritten by each later insert.
     */
    protected String objectId = null;

    protected String CAV_DIAGNOSTICS_TOOL_RECORDS;

    public DiagnosticConstants.DiagnosticToolEnum getDiagnosticToolEnum() {
        return diagnosticToolEnum;
    }

    public void setDiagnosticToolEnum(DiagnosticConstants.DiagnosticToolEnum diagnosticToolEnum) {
        this.diagnosticToolEnum = diagnosticToolEnum;
    }

    public int getTr() {
        return tr;
    }

    public void setTr(int tr) {
        this.tr = tr;
    }

    /**
     * Every instance starts from the base collection name; no suffix is added until
     * setCollectionName is called.
     */
    public DiagnosticRecordsService() {
        this.CAV_DIAGNOSTICS_TOOL_RECORDS = "DiagnosticsToolRecords";
        this.crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
        gson = new Gson();
    }

    /**
     * Appends "_" and tr to the current name, so tr 7 gives "DiagnosticsToolRecords_7"; a second
     * call appends again, giving "DiagnosticsToolRecords_7_7", so call it once per instance.
     */
    public void setCollectionName(int tr) {
        this.CAV_DIAGNOSTICS_TOOL_RECORDS += "_" + tr;
    }

    /**
     * Returns true only when the reply is not flagged as failed and carries an "_id"; a reply
     * without "_id" throws inside the try and ends as false with an exception message.
     */
    public boolean insert(String jsonString, StringBuffer errMsg) {
        try {
            if (debugLevel > 0)
                logger.info("Starting insertion of data in collection {} with data: {}", CAV_DIAGNOSTICS_TOOL_RECORDS, jsonString);

            JSONObject jsonObject = this.crudRepository.insert(CAV_DIAGNOSTICS_TOOL_RECORDS, jsonString, null);
            // A reply with a "msg" but no "status" throws on unboxing and is handled by the catch;
            // a reply with no "msg" counts as success whatever its status.
            if (jsonObject.get("msg") != null && !(Boolean) jsonObject.get("status")) {
                errMsg.append("Error in inserting " + diagnosticToolEnum + " data in collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + ".\n");
                errMsg.append(jsonObject.get("msg"));
                logger.error("Error in inserting {} data in collection {}: {}", diagnosticToolEnum, CAV_DIAGNOSTICS_TOOL_RECORDS, errMsg.toString());
                return false;
            } else {
                this.objectId = jsonObject.get("_id").toString();
                if (debugLevel > 0)
                    logger.info("Successfully inserted data in collection {} with objectId: {}", CAV_DIAGNOSTICS_TOOL_RECORDS, objectId);
            }
        } catch (Exception e) {
            errMsg.append("Error in inserting " + diagnosticToolEnum + " data in collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " due to exception ");
            errMsg.append(e.getMessage());
            logger.error("Error in inserting {} data in collection {}: {}", diagnosticToolEnum, CAV_DIAGNOSTICS_TOOL_RECORDS, errMsg.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * On success returns the repository reply itself, with whatever fields findById puts in it;
     * null means failure, and errMsg then holds the reason.
     */
    public JSONObject getRecordById(String id, StringBuffer errMsg) {
        try {
            if (debugLevel > 0)
                logger.info("Getting record for objid {}", id);

            JSONObject jsonObject = this.crudRepository.findById(CAV_DIAGNOSTICS_TOOL_RECORDS, id, null);
            if (jsonObject.get("msg") != null && !(Boolean) jsonObject.get("status")) {
                errMsg.append("No Record found. Error in reading field " + diagnosticToolEnum + " data from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " for objectId " + id + ".\n");
                errMsg.append(jsonObject.get("msg"));
                logger.error("Error in reading fields for {} data from collection {} for objectId {}", diagnosticToolEnum, CAV_DIAGNOSTICS_TOOL_RECORDS, id);
                logger.error(errMsg.toString());
                return null;
            } else {
                logger.info("Successfully retrieved record for objid {} from collection {}", id, CAV_DIAGNOSTICS_TOOL_RECORDS);
            }
            return jsonObject;
        } catch (Exception e) {
            errMsg.append("Error in reading fields for " + diagnosticToolEnum + " data from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " for objectId " + id + " in mongo due to exception ");
            // Appends nothing rather than the word "null" when the exception has no message;
            // insert and delete append e.getMessage() directly.
            errMsg.append(e.getMessage() == null ? "" : e.getMessage());
            logger.error("Error in reading fields for {} data from collection {} for objectId {}", diagnosticToolEnum, CAV_DIAGNOSTICS_TOOL_RECORDS, id, e);
            return null;
        }
    }

    /**
     * jsonString is passed through as the update body for the record with this id; the same
     * failure test as insert decides the result.
     */
    public boolean update(String jsonString, String id, StringBuffer errMsg) {
        try {
            if (debugLevel > 0)
                logger.info("Going to update {} for objid {}", jsonString, id);

            JSONObject jsonObject = this.crudRepository.update(CAV_DIAGNOSTICS_TOOL_RECORDS, id, jsonString, null);
            if (jsonObject.get("msg") != null && !(Boolean) jsonObject.get("status")) {
                errMsg.append("Error in updating field " + jsonString + " for " + diagnosticToolEnum + " data from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " for objectId " + id + ".\n");
                errMsg.append(jsonObject.get("msg"));
                logger.error("Error in updating fields for {} data from collection {}. Error message: {}", diagnosticToolEnum, CAV_DIAGNOSTICS_TOOL_RECORDS, errMsg.toString());
                return false;
            } else {
                logger.info("Successfully updated field {} for objid {}", jsonString, id);
            }
        } catch (Exception e) {
            errMsg.append("Error in updating field " + jsonString + " for " + diagnosticToolEnum + " data from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " for objectId " + id + " in mongo due to exception ");
            errMsg.append(e.getMessage() == null ? "" : e.getMessage());
            logger.error("Error in updating fields for {} data from collection {}. Error message: {}", diagnosticToolEnum, CAV_DIAGNOSTICS_TOOL_RECORDS, errMsg.toString(), e);
            return false;
        }
        return true;
    }


    public boolean delete(String objId, StringBuffer errMsg) {
        try {
            if (debugLevel > 0)
                logger.info("Starting to delete data for object ID {}", objId);

            JSONObject jsonObject = this.crudRepository.deleteById(CAV_DIAGNOSTICS_TOOL_RECORDS, objId, null);
            if (jsonObject.get("msg") != null && !(Boolean) jsonObject.get("status")) {
                errMsg.append("Error in deleting " + diagnosticToolEnum + " data from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " for objectId " + objId + ".\n");
                errMsg.append(jsonObject.get("msg"));
                logger.error("Error in removing data from collection {} for objectId {}. Error message: {}", CAV_DIAGNOSTICS_TOOL_RECORDS, objId, errMsg);
                return false;
            } else {
                logger.info("Successfully deleted data for object ID {}", objId);
            }
        } catch (Exception e) {
            errMsg.append("Error in deleting " + diagnosticToolEnum + " data from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + " for objectId " + objId + " due to exception ");
            errMsg.append(e.getMessage());
            logger.error("Error in removing data from collection {}. Error message: {}", CAV_DIAGNOSTICS_TOOL_RECORDS, errMsg, e);
            return false;
        }
        return true;
    }

    /**
     * Unlike the other methods, this appends the whole repository reply to msg even on success,
     * and succeeds only when "status" equals Boolean true; a missing "status" throws and yields
     * false without the exception text.
     */
    public boolean deleteMultiple(List<String> ids, StringBuffer msg) {
        try {
            JSONObject json = this.crudRepository.deleteAll(CAV_DIAGNOSTICS_TOOL_RECORDS, ids, null);
            msg.append(json);
            if (!(json.get("status").equals(true))) {
                return false;
            }
        } catch (Exception e) {
            msg.append("Exception in deleting multiple records from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS);
            return false;
        }
        return true;
    }

    /**
     * Lists records whose "type" equals the string form of diagnosticToolEnum, in the current
     * collection.
     */
    public JSONArray list(StringBuffer errMsg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.diagnosticToolEnum.toString());
        return list(errMsg, CAV_DIAGNOSTICS_TOOL_RECORDS, jsonObject);
    }

    /**
     * Failure is recognised only from the first element carrying a "msg" and a false "status"; an
     * empty array is returned as a normal result, and a null array is returned without adding to
     * errMsg.
     */
    public JSONArray list(StringBuffer errMsg, String collectionName, JSONObject jsonObject) {
        try {
            if (debugLevel > 0)
                logger.info("Starting to list data for type {}", diagnosticToolEnum);

            JSONArray jsonArray = this.crudRepository.findByFilter(collectionName, jsonObject.toString(), null);
            if (jsonArray != null && jsonArray.size() > 0 && ((JSONObject) jsonArray.get(0)).get("msg") != null && !(Boolean) ((JSONObject) jsonArray.get(0)).get("status")) {
                errMsg.append("Error in getting list " + diagnosticToolEnum + " data from collection " + collectionName + ".\n");
                errMsg.append(((JSONObject) jsonArray.get(0)).get("msg"));
                logger.error("Error in retrieving data from collection {}. Error message: {}", collectionName, errMsg);
                return null;
            } else {
                logger.info("Successfully listed data for type {}", diagnosticToolEnum);
            }
            return jsonArray;
        } catch (Exception e) {
            errMsg.append("Error in getting list " + diagnosticToolEnum + " data from collection " + collectionName + " due to exception ");
            errMsg.append(e.getMessage() == null ? "" : e.getMessage());
            logger.error("Error in retrieving data from collection {}. Error message: {}", collectionName, errMsg, e);
            return null;
        }
    }

    /**
     * Expects the form {"_id":{"$oid":"..."}} and returns the inner string; any other shape, such
     * as a missing _id or an _id that is a plain string, is logged and yields "-1".
     */
    public static String getOID(JSONObject object) {
        String _id = "-1";
        try {
            JSONObject jsonObject = (JSONObject) object.get("_id");
            _id = jsonObject.get("$oid").toString();
        } catch (Exception e) {
            logger.error("Error in retrieving object ID from JSON object. Error message: {}", e.getMessage());
        }
        return _id;
    }
    
    /**
     * Fetches records for all given ids in one call; on a failure reply msg gets only a generic
     * line, not the repository's own message.
     */
    protected JSONArray findMultipleByIDs(StringBuffer msg, List<String> idList) {
        try {
            JSONArray recordsArray = this.crudRepository.findAllByID(this.CAV_DIAGNOSTICS_TOOL_RECORDS, idList, null);

            if (recordsArray != null && recordsArray.size() > 0 && ((JSONObject) recordsArray.get(0)).get("msg") != null && !(Boolean) ((JSONObject) recordsArray.get(0)).get("status")) {
                msg.append("Error in getting multiple objects from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + ".\n");
                logger.error("Error in retrieving data from collection {}. Error message: {}", CAV_DIAGNOSTICS_TOOL_RECORDS, msg);
                return null;
            }

            return recordsArray;
        } catch (Exception e) {
            msg.append("Exception in getting multiple objects from collection " + CAV_DIAGNOSTICS_TOOL_RECORDS + ".\n");
            msg.append("Exception : " + e);
            logger.error("Exception in retrieving data from collection {}. Error message: {}", CAV_DIAGNOSTICS_TOOL_RECORDS, msg);
            return null;
        }
    }

}
