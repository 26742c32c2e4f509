/*
 * One shared Log4j logger, named Fabric-Loader, that the loader classes use.
 */
package net.selvotro.loader.api;

import org.apache.logging.log4j.LogManager;

public class Logger {

    public static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger("Fabric-Loader");

}
