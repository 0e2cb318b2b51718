/*
 * Stand-in for the configuration database's manager factory: hands out the one file-backed
 * document store (CrudRepository) of this machine.
 */
package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;

public class DBManagerFactory {

  private static final DBManagerFactory instance = new DBManagerFactory();
  private final CrudRepository repository = new CrudRepository();

  public static DBManagerFactory getDBManagerInstance() {
    return instance;
  }

  public CrudRepository getRepository() {
    return repository;
  }
}
