/*
 * Lists the six sync states a request can report, in declared ordinal order.
 */
package com.selnotra.app.domain

enum class RequestSyncStatus { LOCAL_ONLY, QUEUED, UPLOADING, SUBMITTED, RECEIVED, FAILED }
