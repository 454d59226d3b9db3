/*
 * Every ten minutes, at second 0 of minutes 0, 10, 20 and so on of each hour, the container calls
 * secondsJob. Each call deletes every csv_data row whose input_timestamp is more than 00:59:59 in
 * the past, and only prints an SQL error.
 */
package com.selletia;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.sql.DataSource;

@Singleton
public class BackgroundJob {
    
    @Resource(name = "jdbc/pastoview")
    private DataSource ds;
    
    /**
     * Scheduled task, runs every 10 minutes
     * Removes temporal user data older than one hour
     */
    @Schedule(hour = "*", minute = "*/10", second = "0", persistent = false)
    public void secondsJob(){
        
        try (Connection conn = ds.getConnection()) {
            Statement stmt = conn.createStatement();      
            
            // All sessions' rows are checked against the same age, so a stored row lasts between
            // about one hour and seventy minutes, depending on when the next run falls.
            String query =
                    "DELETE FROM\n" +
                    " \tcsv_data\n"+
                    "WHERE\n" +
                    "         now() - input_timestamp > '00:59:59'::interval";
            stmt.executeUpdate(query);
            conn.close();  //Release resources
            
            System.out.println("-- PASTO VIEW: Datos temporales eliminados de la base de datos. --");           
            
        } catch (SQLException ex) {
            System.out.println("-- ERROR Clase: " + this.getClass().getName() + ". " + ex.getMessage() + " --");
        }
        
    }
}
