/*
 * Attaches a session id to each OData client request as the "sessionid" header, and sets the
 * Jersey client's connect and read timeouts.
 */
package com.jalriza.common;

import com.sun.jersey.api.client.config.ClientConfig;

import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.jersey.consumer.behaviors.JerseyClientBehavior;

import com.sun.jersey.api.client.filter.Filterable;

public class SessionAuthenticationBehavior implements JerseyClientBehavior {

    private final String sessionID;

    public SessionAuthenticationBehavior(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public ODataClientRequest transform(ODataClientRequest request) {
        return request.header("sessionid", sessionID);
    }

	@Override
	public void modify(ClientConfig config) {
		// Jersey reads both properties as milliseconds, so 8000 gives an 8-second connect limit
		// and 10000 a 10-second read limit.
		config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT,
	    		8000);
	    	config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT,
	    		10000);
	}

	/**
	 * Neither filter hook adds anything, because the header is set per request in transform
	 * instead.
	 */
	@Override
	public void modifyClientFilters(Filterable filterable) {
	}

	@Override
	public void modifyWebResourceFilters(Filterable filterable) {
	}
}
