/*
 * Keeps the Diagnostic Tools advanced settings as one document in the settings collection, with a
 * static in-memory copy alongside it. diagnosticAdvSettings saves incoming settings: it updates
 * the stored document if one exists, otherwise inserts one, and only the master node writes to the
 * database. getAdvanceSettings loads the settings from the database, or from a JSON file under the
 * work path when the database holds none or reports an error. Both methods refresh the shared
 * advSettingsDTO and return it under "data" next to a status and message.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.dto.DiagnosticToolsAdvSettingsDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.DCInfoDTO;

public class DiagnosticToolsAdvsettings extends DiagnosticRecordsService {

  /**
   * Collection name; the constructor copies it into the inherited CAV_DIAGNOSTICS_TOOL_RECORDS,
   * while the lookup and id query here use it directly.
   */
  protected String DIAGNOSTIC_TOOL_SETTINGS = "DiagnosticToolsSetting";

  //Connection Mongo 
  private CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();

  private final static Logger logger = LogManager.getLogger(DiagnosticToolsAdvsettings.class);

  private Gson gson = new Gson();

  /**
   * Static, so one settings object is shared by every instance and request. It is replaced only
   * after a successful master save, on any non-master save, or on a load, so on failure "data"
   * keeps the earlier settings.
   */
  public static DiagnosticToolsAdvSettingsDTO advSettingsDTO = new DiagnosticToolsAdvSettingsDTO();

  public DiagnosticToolsAdvsettings() {
    super();
    CAV_DIAGNOSTICS_TOOL_RECORDS = DIAGNOSTIC_TOOL_SETTINGS;
  }

  /*
   * Check if the settings document is present on mongo or not
   */
  public JSONArray isDBExist() {
    // Callers read only element 0 as the settings document, and treat a first element with a
    // non-null msg and a false status as a failed lookup rather than stored settings.
    return crudRepository.find(DIAGNOSTIC_TOOL_SETTINGS, null);
  }

  public JSONObject diagnosticAdvSettings(DiagnosticToolsAdvSettingsDTO advSettingsDTOLocal) {

    JSONObject jsonObject = new JSONObject();
    StringBuffer outMsg = new StringBuffer();
    try {
      JSONArray resultCollection = isDBExist();

      // A null or empty result means nothing is stored yet, so the else branch inserts instead of
      // updating.
      if (resultCollection != null && resultCollection.size() > 0) {
        // the lookup returned an error message instead of the settings
        if ((((JSONObject) resultCollection.get(0)).get("msg") != null) && (!((Boolean) ((JSONObject) resultCollection.get(0)).get("status")))) {
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), ((JSONObject) resultCollection.get(0)).get("msg"));
        } else if (DCInfoDTO.getInstance().isMaster()) {
          // The document's text form is passed in to obtain its id, so the update overwrites the
          // existing document instead of adding a second one.
          String id = crudRepository.getDocumentId(DIAGNOSTIC_TOOL_SETTINGS, resultCollection.get(0) + "", null);
          if (!update(gson.toJson(advSettingsDTOLocal), id, outMsg)) {
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
          } else {
            jsonObject.put(ResultJsonKeys.msg.getValue(), "Diagnostic Tools Advanced Settings saved successfully");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
            advSettingsDTO = advSettingsDTOLocal;
          }
        } else {
          advSettingsDTO = advSettingsDTOLocal;
        }
        // After a failed update this still holds the previously cached settings, since the
        // incoming DTO is adopted only on success.
        jsonObject.put("data", advSettingsDTO);
        return jsonObject;
      } else {

        if (DCInfoDTO.getInstance().isMaster()) {
          // insert data
          if (!insert(gson.toJson(advSettingsDTOLocal), outMsg)) {
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
          } else {
            jsonObject.put(ResultJsonKeys.msg.getValue(), "Diagnostic Tools Advanced Settings saved successfully");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
            advSettingsDTO = advSettingsDTOLocal;
          }
        } else {
          advSettingsDTO = advSettingsDTOLocal;
        }
        jsonObject.put("data", advSettingsDTO);
        return jsonObject;
      }

    } catch (Exception e) {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in saving " + e.toString());
      e.printStackTrace();
    }

    return jsonObject;
  }

  public JSONObject getAdvanceSettings(StringBuffer errMsg) {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONArray resultCollection = isDBExist();

      if (resultCollection != null && resultCollection.size() > 0) {
        // the lookup returned an error message instead of the settings
        if ((((JSONObject) resultCollection.get(0)).get("msg") != null) && (!((Boolean) ((JSONObject) resultCollection.get(0)).get("status")))) {
          jsonObject.put(ResultJsonKeys.msg.getValue(), " Error in reading diagnostic advance setting from mongo " + ((JSONObject) resultCollection.get(0)).get("msg"));
          logger.debug(" Error in reading diagnostic advance setting from mongo " + (jsonObject.get(ResultJsonKeys.msg.getValue())));
        } else {
          // Stored settings win over file defaults, and the cache is refreshed on each successful
          // read.
          advSettingsDTO = gson.fromJson(resultCollection.get(0).toString(), DiagnosticToolsAdvSettingsDTO.class);
          jsonObject.put(ResultJsonKeys.msg.getValue(), "Advance diagnostic tools settings successfully fetched successfully from Database");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
          jsonObject.put("data", advSettingsDTO);
          return jsonObject;
        }
      }
      // Reached both when nothing is stored and when the lookup reported an error, so an error msg
      // set above can remain while the settings come from the file.
      readDefValueFromFile(jsonObject);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Every path that gets here reports SUCCESS, even when neither the database nor the file
    // supplied settings; "data" then holds whatever advSettingsDTO held before.
    jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
    jsonObject.put("data", advSettingsDTO);
    return jsonObject; 
  }

  /**
   * A missing file adds a msg and leaves advSettingsDTO unchanged; a file that fails to parse is
   * only logged, and the cache likewise keeps its earlier value.
   */
  private void readDefValueFromFile(JSONObject jsonObject) {
    File advSettingFile = new File(Config.getWorkPath() + "/webapps/sys/diagnosticToolsAdvancedSettings.json");
    if (!(advSettingFile.exists())) {
      logger.debug(" Error in reading diagnostic advance setting from File " + Config.getWorkPath() + "/webapps/sys/diagnosticToolsAdvancedSettings.json");
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in reading diagnostic advance setting from File " + Config.getWorkPath() + "/webapps/sys/diagnosticToolsAdvancedSettings.json");
      return;
    }
    try (BufferedReader br = new BufferedReader(new FileReader(advSettingFile))) {
      advSettingsDTO = gson.fromJson(br, DiagnosticToolsAdvSettingsDTO.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
