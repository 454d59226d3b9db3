/*
 * Drives GeocoderMB against a freshly built test database holding three neighborhoods, three block
 * addresses and one street address, with a mocked FacesContext whose session id is session-1. Each
 * test gets a bean from newBean, sets inputs through setters, calls one action, then checks the
 * result getters, the FacesMessage posted and, for CSV runs, the csv_data rows read back as
 * pipe-joined strings. Uploads are mocks carrying UTF-8 bytes. The last test swaps in a recording
 * data source to check that every connection handed out is closed.
 */
package com.selletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

public class GeocoderMBTest {

    /**
     * Rebuilt by setUp before each test, so no test sees rows left by another.
     */
    private DataSource ds;
    /**
     * Made current for this thread; the tests verify addMessage calls on this mock.
     */
    private FacesContext fCtx;

    @Before
    public void setUp() throws Exception {
        ds = TestHost.newDatabase();
        // Lorenzo has no block address row, and Centro has two, which the listing and first-row
        // tests rely on.
        TestHost.execute(ds, "INSERT INTO geocoder.neighborhoods VALUES "
                + "('Obrero', 'Comuna 2'), ('Centro', 'Comuna 1'), ('Lorenzo', 'Comuna 3');"
                + "INSERT INTO geocoder.neighborhood_block_houseid_addresses VALUES "
                + "('Obrero', 'Manzana 4 Casa 12', -77.27, 1.22),"
                + "('Centro', 'Manzana 1 Casa 1', -77.28, 1.21),"
                + "('Centro', 'Manzana 1 Casa 2', -77.28, 1.21);"
                + "INSERT INTO geocoder.street_addresses VALUES ('Calle 18 # 25-40', 'Centro', -77.281, 1.213);");
        fCtx = TestHost.facesContext("session-1");
    }

    /**
     * init runs after injection, since the neighborhood list it builds comes from the injected
     * data source.
     */
    private GeocoderMB newBean() throws Exception {
        GeocoderMB bean = TestHost.inject(new GeocoderMB(), ds);
        bean.init();
        return bean;
    }

    /** The last message the bean posted, checked to have been posted globally. */
    private FacesMessage lastMessage() {
        ArgumentCaptor<FacesMessage> message = ArgumentCaptor.forClass(FacesMessage.class);
        // A null client id is a global message; with atLeastOnce the captor keeps every call and
        // getValue returns the latest, so a bean posting several messages is judged by its final
        // one, and a bean posting none fails here.
        verify(fCtx, atLeastOnce()).addMessage(isNull(), message.capture());
        return message.getValue();
    }

    private static void assertResult(GeocoderMB bean, String address, String neighborhood, String commune,
            double lon, double lat) {
        assertEquals(address, bean.getResultAddress());
        assertEquals(neighborhood, bean.getResultNeighborhood());
        assertEquals(commune, bean.getResultCommune());
        // A delta of 0 demands exact equality, so a not-found result must be exactly zero.
        assertEquals(lon, bean.getResultLongitude(), 0);
        assertEquals(lat, bean.getResultLatitude(), 0);
    }

    /** Loads a CSV file with lon and lat columns and turns clustering on by the given column. */
    private static void clusterByColumn(GeocoderMB bean, String csv, String clusteringAttribute) throws Exception {
        bean.loadCSVFile(upload("p.csv", csv));
        // Coordinates mode takes positions from the lon and lat columns instead of geocoding an
        // address.
        bean.setGeocodingSourceOption("coordinates");
        bean.setLonAttribute("lon");
        bean.setLatAttribute("lat");
        bean.setClusteringData(true);
        bean.setClusteringAttributeValue(clusteringAttribute);
    }

    /**
     * Only getFileName and getContents are stubbed; any other call on the file returns Mockito's
     * default.
     */
    private static FileUploadEvent upload(String fileName, String csv) throws Exception {
        UploadedFile file = mock(UploadedFile.class);
        when(file.getFileName()).thenReturn(fileName);
        when(file.getContents()).thenReturn(csv.getBytes("UTF-8"));
        FileUploadEvent event = mock(FileUploadEvent.class);
        when(event.getFile()).thenReturn(file);
        return event;
    }

    /** The csv_data rows, one "session|clustering value|lon|lat|JSON" string a row. */
    private List<String> csvData() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
                "SELECT concat_ws('|', session_id, clustering_values, lon, lat, properties::jsonb) FROM csv_data ORDER BY 1")) {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    @Test
    public void initListsNeighborhoodsWithBlockAddressesInNameOrder() throws Exception {
        GeocoderMB bean = newBean();

        // Lorenzo is missing because it has no block address; the other two come by name.
        assertEquals(Arrays.asList("Centro", "Obrero"), bean.getNeighborhoods());
        assertEquals("session-1", bean.getSessionId());
    }

    @Test
    public void processAddressFindsAStreetAddressIgnoringCaseAndSpaces() throws Exception {
        GeocoderMB bean = newBean();
        // Leading, trailing and doubled spaces and lower case must still match "Calle 18 # 25-40".
        bean.setSearchedAddress(" calle 18  # 25-40 ");

        bean.processAddress();

        // Comuna 1 is the commune given for Centro in geocoder.neighborhoods.
        assertResult(bean, "Calle 18 # 25-40", "Centro", "Comuna 1", -77.281, 1.213);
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

        // The same address under Centro has no block row, so the earlier hit must not linger:
        // longitude drops to 0 and an error is posted.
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

        // The aliases are the column names the bean reads; ORDER BY address puts Manzana 1 Casa 1
        // first and only that row is taken.
        bean.geocoderQuery("SELECT address, neighborhood_name AS neighborhood, 'Comuna 9' AS commune, lon, lat "
                + "FROM geocoder.neighborhood_block_houseid_addresses ORDER BY address");

        assertResult(bean, "Manzana 1 Casa 1", "Centro", "Comuna 9", -77.28, 1.21);

        // A failing query leaves the coordinates at 0, not at the previous row's -77.28 and 1.21.
        bean.geocoderQuery("SELECT no_such_column FROM geocoder.neighborhoods");
        assertEquals(0, bean.getResultLongitude(), 0);
        assertEquals(0, bean.getResultLatitude(), 0);
    }

    @Test
    public void loadCSVFileTakesTheNameAndTheHeader() throws Exception {
        GeocoderMB bean = newBean();

        bean.loadCSVFile(upload("points.csv", "id,lon,lat\n1,-77.1,1.1\n"));

        assertEquals("points.csv", bean.getCsvFileName());
        // Names come from the header line in column order.
        assertEquals(Arrays.asList("id", "lon", "lat"), bean.getAttributeNames());
    }

    @Test
    public void processCSVGeocodesTheAddressColumnAndWithTheOptionTheNeighborhoodColumn() throws Exception {
        GeocoderMB bean = newBean();
        bean.loadCSVFile(upload("a.csv", "dir,barrio\nCalle 18 # 25-40,Centro\nManzana 4 Casa 12,Obrero\n"));
        bean.setAddressAttribute("dir");

        // Without a block option only the street address geocodes, so the second row keeps zeros
        // and the count reads 1/2; lat and lon are added to the JSON as numbers, source cells stay
        // strings, and with clustering off the clustering value is "-".
        bean.processCSV();
        assertEquals(Arrays.asList(
                "session-1|-|-77.281|1.213|{\"dir\": \"Calle 18 # 25-40\", \"lat\": 1.213, \"lon\": -77.281, \"barrio\": \"Centro\"}",
                "session-1|-|0|0|{\"dir\": \"Manzana 4 Casa 12\", \"lat\": 0, \"lon\": 0, \"barrio\": \"Obrero\"}"), csvData());
        assertTrue(lastMessage().getDetail().endsWith("Tuplas procesadas; 1/2"));

        // With block type 2 and the neighborhood column, Manzana 4 Casa 12 geocodes to -77.27,
        // 1.22; the count stays 1/2, so the street address row no longer matches in this mode.
        bean.setBlockAddressesType2(true);
        bean.setNeighborhoodAttribute("barrio");
        bean.processCSV();
        assertTrue(lastMessage().getDetail().endsWith("Tuplas procesadas; 1/2"));
        assertTrue(csvData().get(0).startsWith("session-1|-|-77.27|1.22|{\"dir\": \"Manzana 4 Casa 12\""));
    }

    @Test
    public void processCSVTakesTheCoordinateColumns() throws Exception {
        GeocoderMB bean = newBean();
        bean.loadCSVFile(upload("p.csv", "id,x,y\n1,-77.5,1.5\n2,0,0\n"));
        bean.setGeocodingSourceOption("coordinates");
        bean.setLonAttribute("x");
        bean.setLatAttribute("y");

        // Row 2 at 0,0 counts as having no coordinates, giving 1/2; the JSON keeps x and y as CSV
        // strings and adds no lat or lon keys.
        bean.processCSV();

        assertEquals(Arrays.asList("session-1|-|-77.5|1.5|{\"x\": \"-77.5\", \"y\": \"1.5\", \"id\": \"1\"}",
                "session-1|-|0|0|{\"x\": \"0\", \"y\": \"0\", \"id\": \"2\"}"), csvData());
        assertTrue(lastMessage().getDetail().endsWith("Tuplas procesadas; 1/2"));
        // With clustering off the clustering value list reads "undefined".
        assertEquals("undefined", bean.getClusteringValues());
    }

    @Test
    public void processCSVListsTheClusteringValuesOfTheRowsWithCoordinates() throws Exception {
        GeocoderMB bean = newBean();
        clusterByColumn(bean, "tipo,lon,lat\nB,-77.5,1.5\nA,-77.6,1.6\nB,-77.7,1.7\nC,0,0\n", "tipo");

        bean.processCSV();

        // Row C at 0,0 is left out, the two B rows give one entry, and the values come sorted,
        // each followed by a comma.
        assertEquals("A,B,", bean.getClusteringValues());
    }

    @Test
    public void processCSVStoresQuotesBackslashesAndTabsAsTheyAre() throws Exception {
        GeocoderMB bean = newBean();
        // The quoted cell holds doubled quotes, two backslashes and a real tab; once read it is
        // dice "hola" \ a<tab>b, with one backslash, and must reach clustering_values unaltered
        // and the JSON only JSON-escaped.
        clusterByColumn(bean, "tipo,lon,lat\n\"dice \"\"hola\"\" \\\\ a\tb\",-77.5,1.5\n", "tipo");

        bean.processCSV();

        assertEquals(Arrays.asList("session-1|dice \"hola\" \\ a\tb|-77.5|1.5|"
                + "{\"lat\": \"1.5\", \"lon\": \"-77.5\", \"tipo\": \"dice \\\"hola\\\" \\\\ a\\tb\"}"), csvData());
        assertEquals("dice \"hola\" \\ a\tb,", bean.getClusteringValues());
    }

    @Test
    public void processCSVReplacesOnlyTheRowsOfItsSession() throws Exception {
        // A row of another session, which processCSV must leave alone.
        TestHost.execute(ds, "INSERT INTO csv_data (session_id, input_timestamp) VALUES ('session-2', now())");
        GeocoderMB bean = newBean();
        bean.loadCSVFile(upload("a.csv", "dir\nCalle 18 # 25-40\n"));
        bean.setAddressAttribute("dir");

        bean.processCSV();
        // A second run leaves one session-1 row, so each run removes its session's earlier rows
        // before inserting.
        bean.processCSV();

        List<String> rows = csvData();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("session-1|"));
        assertEquals("session-2", rows.get(1));
    }

    @Test
    public void processCSVReportsItsErrorsAndClosesItsConnections() throws Exception {
        // Hands the bean real connections while keeping each one, so all can be checked closed at
        // the end.
        List<Connection> handedOut = new ArrayList<>();
        DataSource recording = mock(DataSource.class);
        when(recording.getConnection()).thenAnswer(call -> {
            Connection conn = ds.getConnection();
            handedOut.add(conn);
            return conn;
        });
        GeocoderMB bean = TestHost.inject(new GeocoderMB(), recording);
        bean.init();
        // No file has been loaded yet.
        bean.processCSV();
        assertEquals("No se ha seleccionado un archivo CSV", lastMessage().getDetail());

        // The data row has two cells under a one-column header.
        bean.loadCSVFile(upload("a.csv", "dir\nCalle 18 # 25-40,Centro\n"));
        bean.setAddressAttribute("dir");
        bean.processCSV();
        assertEquals("La configuración seleccionada no es valida.", lastMessage().getDetail());

        clusterByColumn(bean, "tipo,lon,lat\nA,-77.5,1.5\n", "none");
        // Clustering on with attribute "none" is refused through client id successInfo, not a
        // global message, and nothing reaches csv_data.
        bean.processCSV();
        ArgumentCaptor<FacesMessage> message = ArgumentCaptor.forClass(FacesMessage.class);
        verify(fCtx).addMessage(eq("successInfo"), message.capture());
        assertEquals("Agrupamiento de datos activado. Por favor seleccione un atributo.", message.getValue().getDetail());
        assertEquals(Arrays.asList(), csvData());
        // Covers every connection opened across the three refused runs.
        for (Connection conn : handedOut)
            assertTrue(conn.isClosed());
    }
}
