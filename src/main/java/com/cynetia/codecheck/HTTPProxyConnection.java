/*
 * Builds an Apache HttpClient that routes its requests through one HTTP proxy at the given host
 * and port, and returns null instead of throwing if building it fails.
 */
package com.cynetia.codecheck;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPProxyConnection {
    private static final Logger LOGGER = LogManager.getLogger(HTTPProxyConnection.class);

    public static CloseableHttpClient getHttpProxyConnection(String ipaddress, int port) {
        CloseableHttpClient httpClient = null;
        try {
            HttpHost proxy = new HttpHost(ipaddress,port);
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            // The caller owns the returned client and must close it.
            httpClient = HttpClients.custom().setRoutePlanner(routePlanner).build();


        } catch (Exception e) {
            LOGGER.error("Error while establishing HTTP proxy connection");
            // Callers must check for null, because the exception is logged without its cause and
            // is not rethrown.
            return null;
        }
        return httpClient;
    }
}
