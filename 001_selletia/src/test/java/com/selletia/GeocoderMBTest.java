package com.selletia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.faces.context.FacesContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

public class GeocoderMBTest {

    private DataSource ds;
    private FacesContext fCtx;

    @Before
    public void setUp() throws Exception {
        ds = TestHost.newDatabase();
        TestHost.execute(ds, "INSERT INTO geocoder.neighborhoods VALUES "
                + "('Obrero', 'Comuna 2'), ('Centro', 'Comuna 1'), ('Lorenzo', 'Comuna 3');"
                + "INSERT INTO geocoder.neighborhood_block_houseid_addresses VALUES "
                + "('Obrero', 'Manzana 4 Casa 12', -77.27, 1.22),"
                + "('Centro', 'Manzana 1 Casa 1', -77.28, 1.21),"
                + "('Centro', 'Manzana 1 Casa 2', -77.28, 1.21);");
        fCtx = TestHost.facesContext("session-1");
    }

    private GeocoderMB newBean() throws Exception {
        GeocoderMB bean = TestHost.inject(new GeocoderMB(), ds);
        bean.init();
        return bean;
    }

    @Test
    public void initListsNeighborhoodsWithBlockAddressesInNameOrder() throws Exception {
        GeocoderMB bean = newBean();

        assertEquals(Arrays.asList("Centro", "Obrero"), bean.getNeighborhoods());
        assertEquals("session-1", bean.getSessionId());
    }
}
