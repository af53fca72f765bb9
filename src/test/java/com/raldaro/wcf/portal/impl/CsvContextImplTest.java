/*
 * Writes two records through CsvContextImpl into a byte buffer, using a PortalSession proxy whose
 * every method returns null. It then compares the flushed bytes, read as UTF-8, with the expected
 * text.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.PortalSession;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The lines a CSV export writes for the records of a view.
 */
public class CsvContextImplTest {

    @Test
    public void valuesWithSeparatorsQuotesOrLineBreaksAreQuoted() throws Exception {
        PortalSession session = (PortalSession) Proxy.newProxyInstance(PortalSession.class.getClassLoader(),
                new Class<?>[] {PortalSession.class}, (proxy, method, args) -> null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsvContextImpl csv = new CsvContextImpl(session, out, null);

        csv.addRecord(Arrays.asList("host", "cpu, %", "said \"hi\"", null));
        csv.addRecord(Arrays.asList("a\nb", "42"));
        csv.flush();

        // Records end with CRLF. A field containing a comma, a quote or a line break is quoted,
        // with inner quotes doubled. Null becomes an empty field, hence the first record's
        // trailing comma.
        assertEquals("host,\"cpu, %\",\"said \"\"hi\"\"\",\r\n\"a\nb\",42\r\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
