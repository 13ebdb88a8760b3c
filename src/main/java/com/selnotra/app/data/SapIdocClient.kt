/*
 * Wraps an IDoc string in an RFC IDOC_INBOUND_ASYNCHRONOUS XML envelope and POSTs it to an SAP
 * endpoint. post checks the URL through usableUrl, which delegates to HttpsOnly. It then encodes
 * the rfcXml output as UTF-8 and sends it, so any change to the envelope goes straight into the
 * request body.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.HttpsOnly
import java.net.HttpURLConnection
import java.net.URL

object SapIdocClient {
    fun usableUrl(raw: String): String? =
        HttpsOnly.usableUrl(raw)

    // A "]]>" inside the payload is split so it cannot end the CDATA section early. The IDoc's own
    // lines start at column 0, so trimIndent leaves the indent before <?xml and trimStart drops it.
    fun rfcXml(idoc: String): String =
        """
        <?xml version="1.0" encoding="UTF-8"?>
        <rfc:IDOC_INBOUND_ASYNCHRONOUS xmlns:rfc="urn:sap-com:document:sap:rfc:functions">
          <IDOC_CONTROL_REC_40>
            <TABNAM>EDI_DC40</TABNAM>
            <IDOCTYP>ORDERS05</IDOCTYP>
            <MESTYP>ORDERS</MESTYP>
            <SNDPRN>SELNOTRA</SNDPRN>
          </IDOC_CONTROL_REC_40>
          <IDOC_DATA_REC_40>
            <SEGNAM>E1EDK01</SEGNAM>
            <SDATA><![CDATA[${idoc.replace("]]>", "]]]]><![CDATA[>")}]]></SDATA>
          </IDOC_DATA_REC_40>
        </rfc:IDOC_INBOUND_ASYNCHRONOUS>
    """.trimIndent().trimStart()

    /**
     * Returns the HTTP status on success; a rejected URL, an I/O error or a status outside
     * 200..299 becomes Result.failure through runCatching.
     */
    fun post(url: String, idoc: String): Result<Int> = runCatching {
        val target = usableUrl(url) ?: error("Keine gültige SAP-URL")
        val body = rfcXml(idoc).toByteArray(Charsets.UTF_8)
        val connection = (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/xml; charset=utf-8")
            setRequestProperty("Accept", "application/xml, text/xml, */*")
            // The length comes from the encoded byte array, not the string, because non-ASCII
            // characters such as umlauts take more than one byte in UTF-8.
            setRequestProperty("Content-Length", body.size.toString())
        }
        try {
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // Both streams are closed inside runCatching because inputStream throws on an error
            // status, and that must not hide the status check below.
            runCatching { connection.inputStream.close() }
            runCatching { connection.errorStream?.close() }
            check(status in 200..299) { "SAP antwortete mit HTTP $status" }
            status
        } finally {
            connection.disconnect()
        }
    }
}
