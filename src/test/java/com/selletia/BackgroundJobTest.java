/*
 * Checks that BackgroundJob.secondsJob deletes a csv_data row stamped one hour back and keeps one
 * stamped fifty minutes back; with only those two rows inserted, string_agg over what remains must
 * read exactly "new".
 */
package com.selletia;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.Test;

public class BackgroundJobTest {

    @Test
    public void secondsJobDeletesRowsOlderThanAnHour() throws Exception {
        DataSource ds = TestHost.newDatabase();
        TestHost.execute(ds, "INSERT INTO csv_data (session_id, input_timestamp) VALUES "
                + "('old', now() - interval '1 hour'), ('new', now() - interval '50 minutes')");

        TestHost.inject(new BackgroundJob(), ds).secondsJob();

        try (Connection conn = ds.getConnection();
                ResultSet rs = conn.createStatement().executeQuery("SELECT string_agg(session_id, ',') FROM csv_data")) {
            rs.next();
            assertEquals("new", rs.getString(1));
        }
    }
}
