/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.ScriptService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

/**
 * Script metadata service. The project only obtains it and calls none of its operations.
 */
public interface ScriptService {

}
