package com.selletia;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * What the host gives the beans in the tests: the data source on a new database "pastoview_test"
 * with the shipped schema, and a FacesContext whose HTTP session has the given id.
 */
class TestHost {

    static DataSource newDatabase() throws Exception {
        // Connects to "postgres" because a database cannot be dropped over its own connection;
        // FORCE also ends other open sessions on it.
        execute(dataSource("postgres"), "DROP DATABASE IF EXISTS pastoview_test WITH (FORCE)");
        execute(dataSource("postgres"), "CREATE DATABASE pastoview_test");
        DataSource ds = dataSource("pastoview_test");
        // The whole file goes in one execute call, so it relies on the driver accepting several
        // semicolon-separated statements.
        execute(ds, new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), "UTF-8"));
        return ds;
    }

    static void execute(DataSource ds, String sql) throws Exception {
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /** Sets the bean's @Resource field as the container does: by a name that web.xml declares. */
    static <T> T inject(T bean, DataSource ds) throws Exception {
        // The field must be named "ds" and declared on the bean's own class, not a superclass; a
        // field without @Resource fails on the next line.
        Field field = bean.getClass().getDeclaredField("ds");
        String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")), "UTF-8");
        String name = field.getAnnotation(Resource.class).name();
        // A plain substring match, so whitespace inside the tag fails it.
        assertTrue("web.xml declares no " + name, webXml.contains("<res-ref-name>" + name + "</res-ref-name>"));
        field.setAccessible(true);
        field.set(bean, ds);
        return bean;
    }

    /** Makes a FacesContext current for this thread, with an HTTP session of the given id. */
    static FacesContext facesContext(String sessionId) throws Exception {
        FacesContext fCtx = mock(FacesContext.class);
        ExternalContext eCtx = mock(ExternalContext.class);
        HttpSession session = mock(HttpSession.class);
        when(fCtx.getExternalContext()).thenReturn(eCtx);
        // Only getSession(false) is stubbed; getSession(true) returns null.
        when(eCtx.getSession(false)).thenReturn(session);
        when(session.getId()).thenReturn(sessionId);
        // setCurrentInstance is protected, hence reflection.
        Method setCurrentInstance = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        setCurrentInstance.setAccessible(true);
        setCurrentInstance.invoke(null, fCtx);
        return fCtx;
    }

    private static DataSource dataSource(String database) {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerNames(new String[] {"localhost"});
        ds.setPortNumbers(new int[] {5432});
        ds.setDatabaseName(database);
        ds.setUser("root");
        return ds;
    }
}
