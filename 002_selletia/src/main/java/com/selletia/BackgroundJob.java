package com.selletia;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.sql.DataSource;

/**
 * Esta clase maneja las tareas automatizadas por la aplicación.
 */

@Singleton
public class BackgroundJob {

    @Resource(name = "jdbc/pastoviu")
    private DataSource ds;
    
    // Cada 10 minutos, eliminar las tuplas almacenadas en la base de datos con más de una hora de antigüedad
    @Schedule(hour = "*", minute = "*/10", second = "0", persistent = false)
    public void secondsJob() {
        try (Connection conn = ds.getConnection()) {
            Statement stmt = conn.createStatement();
            // Removes rows older than 59 minutes 59 seconds. Because this runs every 10 minutes, a
            // row can survive up to about 70 minutes: a row that is 59:58 old at one run is only
            // deleted at the next run, when it is 69:58 old.
            String query = "DELETE FROM\n" +
                           " \tcsv_data\n" +
                           "WHERE\n" +
                           "         now() - input_timestamp > '00:59:59'::interval";
            stmt.executeUpdate(query);
            conn.close();
            // Notificar al archivo de Log que las tuplas fueron borradas
            System.out.println("-- PASTO VIEW: Datos temporales eliminados de la base de datos. --");
        } catch (SQLException ex){
            // Notificar al archivo de Log que ocurrió un error en la query
            System.out.println("-- ERROR Clase: " + this.getClass().getName() + ". " + ex.getMessage() + " --");
        }
    }
}
