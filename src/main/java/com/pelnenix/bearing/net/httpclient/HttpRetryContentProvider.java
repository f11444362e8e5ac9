/*
 * Configures the event-based provider base class for the http_retry table keyed by its oid column,
 * and builds per-event URIs from this provider's authority and the httpRetry segment.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.app3ULJhv1KuF.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }
}
