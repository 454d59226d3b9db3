package com.selletia;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import java.util.Arrays;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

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
                + "('Centro', 'Manzana 1 Casa 2', -77.28, 1.21);"
                + "INSERT INTO geocoder.street_addresses VALUES ('Calle 18 # 25-40', 'Centro', -77.281, 1.213);");
        fCtx = TestHost.facesContext("session-1");
    }

    private GeocoderMB newBean() throws Exception {
        GeocoderMB bean = TestHost.inject(new GeocoderMB(), ds);
        bean.init();
        return bean;
    }

    /** The last message the bean posted, checked to have been posted globally. */
    private FacesMessage lastMessage() {
        ArgumentCaptor<FacesMessage> message = ArgumentCaptor.forClass(FacesMessage.class);
        verify(fCtx, atLeastOnce()).addMessage(isNull(), message.capture());
        return message.getValue();
    }

    @Test
    public void initListsNeighborhoodsWithBlockAddressesInNameOrder() throws Exception {
        GeocoderMB bean = newBean();

        assertEquals(Arrays.asList("Centro", "Obrero"), bean.getNeighborhoods());
        assertEquals("session-1", bean.getSessionId());
    }

    @Test
    public void processAddressFindsAStreetAddressIgnoringCaseAndSpaces() throws Exception {
        GeocoderMB bean = newBean();
        bean.setSearchedAddress(" calle 18  # 25-40 ");

        bean.processAddress();

        assertEquals("Calle 18 # 25-40", bean.getResultAddress());
        assertEquals("Centro", bean.getResultNeighborhood());
        assertEquals("Comuna 1", bean.getResultCommune());
        assertEquals(-77.281, bean.getResultLongitude(), 0);
        assertEquals(1.213, bean.getResultLatitude(), 0);
        assertEquals(FacesMessage.SEVERITY_INFO, lastMessage().getSeverity());
        assertEquals("Direccion encontrada.", lastMessage().getDetail());
    }

    @Test
    public void processAddressFindsABlockAddressOnlyInItsNeighborhood() throws Exception {
        GeocoderMB bean = newBean();
        bean.setBlockAddressesType1(true);
        bean.setSearchedAddress("Manzana 4 Casa 12");
        bean.setSearchedNeighborhood("Obrero");

        bean.processAddress();
        assertEquals("Comuna 2", bean.getResultCommune());
        assertEquals(-77.27, bean.getResultLongitude(), 0);

        bean.setSearchedNeighborhood("Centro");
        bean.processAddress();
        assertEquals(0, bean.getResultLongitude(), 0);
        assertEquals(FacesMessage.SEVERITY_ERROR, lastMessage().getSeverity());
    }

    @Test
    public void processAddressReportsAnUnknownAddress() throws Exception {
        GeocoderMB bean = newBean();
        bean.setSearchedAddress("Calle 99 # 1-1");

        bean.processAddress();

        assertEquals(0, bean.getResultLongitude(), 0);
        assertEquals(0, bean.getResultLatitude(), 0);
        assertEquals(FacesMessage.SEVERITY_ERROR, lastMessage().getSeverity());
        assertEquals("Dirección no encontrada. Verifique la dirección ingresada.", lastMessage().getDetail());
    }

    @Test
    public void geocoderQueryTakesTheFirstRow() throws Exception {
        GeocoderMB bean = newBean();

        bean.geocoderQuery("SELECT address, neighborhood_name AS neighborhood, 'Comuna 9' AS commune, lon, lat "
                + "FROM geocoder.neighborhood_block_houseid_addresses ORDER BY address");

        assertEquals("Manzana 1 Casa 1", bean.getResultAddress());
        assertEquals("Centro", bean.getResultNeighborhood());
        assertEquals("Comuna 9", bean.getResultCommune());
        assertEquals(-77.28, bean.getResultLongitude(), 0);
        assertEquals(1.21, bean.getResultLatitude(), 0);
    }
}
