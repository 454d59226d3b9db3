/*
 * Backs a two-tab geocoding view. The first tab sends one typed address, optionally with a
 * neighborhood, to the database function geocode_address and exposes the first match through the
 * result fields. The second tab keeps an uploaded CSV in memory and turns each data row into a
 * JSON object keyed by the header names. It geocodes that row or reads its coordinates from chosen
 * columns, then bulk-loads all rows into csv_data under the HTTP session id with PostgreSQL COPY.
 * Both tabs share the result fields and the sql field, and processCSV needs loadCSVFile to have
 * filled csvFileData and attributeNames first.
 */
package com.selletia;

import com.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

@ManagedBean
@ViewScoped
public class GeocoderMB implements Serializable {
    
    //Address geocoding parameters
    //Tab 1: Address
    private String searchedAddress;
    private String searchedNeighborhood;
    /**
     * When true, processAddress calls the two-argument geocoder with searchedNeighborhood as well
     * as searchedAddress.
     */
    private boolean blockAddressesType1 = false;
    //Form results
    private String resultAddress;
    private String resultNeighborhood;
    private String resultCommune;
    /**
     * A longitude and latitude of 0 mean "not found": the success checks in processAddress and
     * processCSV require both to be nonzero, so a real zero coordinate also reads as not found.
     */
    private double resultLongitude;
    private double resultLatitude;
    //Neighborhood list
    private List<String> neighborhoods = new ArrayList<>();
    
    //Tab 2: CSV
    private String sessionId;
    private List<String> attributeNames;    
    //Address geoecoding parameters
    private String clusteringAttributeValue;
    /**
     * The value "address" makes processCSV geocode each row; any other value makes it read
     * coordinates from the columns named by lonAttribute and latAttribute.
     */
    private String geocodingSourceOption = "address";
    private String addressAttribute;
    private String neighborhoodAttribute;
    private String lonAttribute;
    private String latAttribute;
    /**
     * Stays "undefined" when clustering is off or processCSV fails before the clustering query,
     * and becomes "" when no row with coordinates is found.
     */
    private String clusteringValues = "undefined";
    //Final parameters
    private boolean clusteringData = false;
    /**
     * CSV counterpart of blockAddressesType1: when true, each row is geocoded with its
     * neighborhoodAttribute value as well as its addressAttribute value.
     */
    private boolean blockAddressesType2 = false;   //works with neighborhood 
    //CSV file properties    
    private String csvFileName = "Ninguno";
    /**
     * Raw bytes of the last usable upload, reread from the start by each processCSV run; null
     * means there is nothing to process, which the processCSV error handler checks first.
     */
    private byte[] csvFileData;   
    //CSV processing parameters
    private int tuples;
    /**
     * Rows whose final lon and lat are both nonzero, reported against tuples, the count of data
     * rows read.
     */
    private int processedTuples;
    private StringBuilder sb;
    private CopyManager cpManager;
    

    //Data source Connection
    @Resource(name="jdbc/pastoview")
    private DataSource ds;
    //Query
    private String sql;
    
    
    /**
     * Runs once per view instance after injection. It records the existing HTTP session's id,
     * which keys every row this bean writes to csv_data, clears the single-address fields and
     * fills the neighborhood list. getSession(false) does not create a session, so one must
     * already exist.
     */
    @PostConstruct
    public void init(){
        
        FacesContext fCtx = FacesContext.getCurrentInstance();
        HttpSession session = (HttpSession)fCtx.getExternalContext().getSession(false);
        
        sessionId = session.getId();
        
        searchedAddress = "";
        searchedNeighborhood = "";        
        resultAddress = "";
        resultNeighborhood = "";
        resultCommune = "";
        resultLongitude = 0;
        resultLatitude = 0;        
        loadNeighborhoods();
        
        System.out.println("PASTO VIEW info: Ejecución método PostConstruct. Id Sesion: "+sessionId);       
    }
    
    
    //ACTION LISTENERS
    /**
     * Geocodes a single input query and collects the result form the database
     */
    public void processAddress(){

        // Each value is wrapped in single quotes here, and addressGeocoding strips every single
        // quote again, so the bound value has none, including any the user typed: O'Neil is
        // searched as ONeil.
        if(!blockAddressesType1)
            addressGeocoding("'" + searchedAddress + "'");
        else
            addressGeocoding("'" + searchedNeighborhood + "'", "'" + searchedAddress + "'");
        
        // A miss leaves the previous address, neighborhood and commune texts in place, so only the
        // coordinates tell success apart.
        if(resultLongitude != 0 && resultLatitude != 0)
            addFacesSuccessMessage("Direccion encontrada.");
        else
            addFacesErrorMessage("Dirección no encontrada."
                    + " Verifique la dirección ingresada.");
    }   
    
    
    //AJAX
    /**
     * Stores the uploaded CSV file and reads its attribute names
     */
    public void loadCSVFile(FileUploadEvent event){
          
        // Each upload replaces the bytes, name and header list of the previous file.
        try {
            //Uploads the CSV file and stores the data in a byte array
            UploadedFile csvFile = event.getFile();
            csvFileData = csvFile.getContents();
            csvFileName = csvFile.getFileName();

            //Gets the attribute names
            CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(csvFileData)));
            // The first CSV row is the header. processCSV looks names up by column index, so a
            // data row longer than the header fails the file there.
            attributeNames = Arrays.asList(reader.readNext());
            
            //Resets a default configuration for the blocked attributes            
            geocodingSourceOption = "address";            
            addFacesSuccessMessage("Archivo '"+csvFileName+"' subido correctamente.");
            
        } catch (IOException | NullPointerException ex) {
            // An empty or unreadable file is dropped, so it is not processed with an earlier header.
            csvFileData = null;
            addFacesErrorMessage("No se pudo leer el archivo '"+csvFileName+"'.");
            System.out.println("-- PASTO VIEW info: ERROR 2 - Clase "+this.getClass().getName()+". "+ex.getMessage()+" --");
        }

    }
    
    
    /**
     * Triggers the geocoding process of the uploaded CSV file
     */
    public void processCSV(){
        //Removes previous clustering values
        clusteringValues = "undefined";
        // Steps run in this order: delete this session's earlier rows, parse and geocode every
        // data row into a COPY buffer, load it in one COPY, then, with clustering on, read back
        // the distinct clustering values. The delete is issued before the file is opened, so a run
        // that then fails has already issued it.
        try(Connection conn = ds.getConnection()){
            
            //Removes tuples of this session            
            sql = "DELETE FROM csv_data\n"+
                    "WHERE session_id LIKE ?;";
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, sessionId);
            stmt.executeUpdate();

            //Stores the data in the data base
            sb = new StringBuilder();
            cpManager = new CopyManager(conn.unwrap(BaseConnection.class));
        
            // With no upload, csvFileData is null and the stream constructor throws
            // NullPointerException, which the catch reports as a missing file.
            CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(csvFileData)));            
            
            //Skips the first line (attribute names)
            reader.readNext();
          
            //Timestamp
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            
            // One ts, taken before reading, is written on every row of a run, so BackgroundJob
            // removes a run's rows together.
            String[] nextLine;
            tuples = 0;
            processedTuples = 0;
            
            while ((nextLine = reader.readNext()) != null) {
                tuples++;
                JSONObject properties = new JSONObject();
                
                // Keys come from header positions; a duplicated header name keeps the later
                // column's value, and a row shorter than the header lacks trailing keys, so
                // getString on such a key throws JSONException.
                for(int i=0; i<nextLine.length; i++)
                    properties.put(attributeNames.get(i), nextLine[i]);                
                
                //Geocodes the tuple and adds the values to the JSON object
                //(Optional)
                
                if(geocodingSourceOption.compareTo("address") == 0){
                    
                    // The geocoder writes into the shared result fields, so after a CSV run the
                    // first tab's fields hold the last row's result.
                    if(!blockAddressesType2)
                        addressGeocoding(properties.getString(addressAttribute));
                    else
                        addressGeocoding(properties.getString(neighborhoodAttribute), properties.getString(addressAttribute));
                    
                    // The column names are forced to "lon" and "lat", and the results are stored
                    // under them. This replaces any CSV columns of those names and any coordinate
                    // columns chosen earlier, and the change stays in the bean; a miss stores 0
                    // and 0.
                    lonAttribute = "lon";
                    latAttribute = "lat";
                    properties.put(lonAttribute, resultLongitude);
                    properties.put(latAttribute, resultLatitude);
                    
                    if(resultLongitude != 0 && resultLatitude != 0)
                        processedTuples++;
                }
                else{
                    // getDouble also parses numeric strings, so "-77.28" gives -77.28; a
                    // non-numeric text or a missing column throws JSONException and ends the run
                    // before COPY, so none of its rows are loaded.
                    if( properties.getDouble(lonAttribute) != 0 &&  properties.getDouble(latAttribute) != 0)
                        processedTuples++;
                }
                
                //Prepares the data to be stored in the data base                
                if(clusteringData)
                    sb.append(sessionId).append("\t")
                            .append(ts).append("\t")
                            .append(copyText(properties.toString())).append("\t")
                            .append(copyText(properties.getString(clusteringAttributeValue))).append("\t")
                            .append(properties.getDouble(lonAttribute)).append("\t")
                            .append(properties.getDouble(latAttribute)).append("\n");
                else
                    sb.append(sessionId).append("\t")
                            .append(ts).append("\t")
                            .append(copyText(properties.toString())).append("\t")
                            .append("-").append("\t")
                            .append(properties.getDouble(lonAttribute)).append("\t")
                            .append(properties.getDouble(latAttribute)).append("\n");
            }
            
            // Each line is in COPY text format, with columns in table order: session id,
            // timestamp, JSON, clustering value ("-" when off), lon, lat. The text values are
            // escaped by copyText. All rows go in one statement, so they are stored together or
            // not at all.
            cpManager.copyIn("COPY csv_data FROM STDIN", new StringReader(sb.toString()));
            //Releases the memory used
            sb.delete(0, sb.length());
            
            // Only this session's rows with both coordinates nonzero supply values, sorted by the
            // database. Rows valued B, A, B give "A,B,", with a trailing comma.
            if(clusteringData){
                clusteringValues="";
                //Gets the different values to be used for the clustering
                sql = "SELECT DISTINCT clustering_values AS values \n" +
                        "FROM csv_data\n" +
                        "WHERE session_id LIKE ? AND (lon <> 0 AND lat <> 0)\n"+
                        "ORDER BY clustering_values;";

                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, sessionId);

                ResultSet rs = ps.executeQuery();
                
                while (rs.next())
                    clusteringValues += rs.getString("values") + ",";
            }
            
            conn.close();  //Release resources
            
            // For example, 10 data rows of which 8 got coordinates report 8/10.
            addFacesSuccessMessage("Procesamiento del archivo '"+csvFileName+"' finalizado. \n" +
                    "Tuplas procesadas; "+processedTuples+"/"+tuples);
        }
        catch(NullPointerException | IndexOutOfBoundsException | IOException | SQLException | JSONException ex){
            // A null csvFileData is reported first, whatever the exception. Next comes clustering
            // with the attribute still "none", where getString finds no key of that name. Every
            // other failure gets a generic message and is logged.
            if(csvFileData == null)
                addFacesErrorMessage("No se ha seleccionado un archivo CSV");
            else if(clusteringData && clusteringAttributeValue.compareTo("none") == 0){
                FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "ERROR",
                        "Agrupamiento de datos activado. Por favor seleccione un atributo.");
                // Unlike the other messages, this one targets the component with client id
                // successInfo instead of being global.
                FacesContext.getCurrentInstance().addMessage("successInfo", facesMsg);
            }
            else{
                addFacesErrorMessage("La configuración seleccionada no es valida.");
                System.out.println("-- PASTO VIEW info: ERROR 3 - Clase "+this.getClass().getName()+". "+ex.getMessage()+" --");
            }
        } 
    }
    
    
    //DATABASE STATEMENTS
    /**
     * Geocodes only the address using the DB
     */ 
    public void addressGeocoding(String addr){
        
        //Removes single quotes
        String address = addr.replace("'", "");
        
        // geocode_address returns one composite value whose fields are read as (result).field. The
        // WHERE drops a result without coordinates, so runGeocoderQuery sees no row and reports
        // not found.
        sql = "WITH geocoded AS(\n" +
                "\tSELECT\n" +
                "\t\tgeocode_address(?) AS result\n" +
                ")\n" +
                "SELECT\n" +
                "\t(result).address,\n" +
                "\t(result).neighborhood,\n" +
                "\t(result).commune,\n" +
                "\t(result).lon,\n" +
                "\t(result).lat\n" +
                "FROM\n" +
                "\tgeocoded\n" +                
                "WHERE\n" +               
                "\t(result).lon IS NOT NULL AND (result).lat IS NOT NULL;";
        
        runGeocoderQuery(sql, address);
    }
    
    /**
     * Geocodes the adress using the neighborhood name
     */
    public void addressGeocoding(String neigh, String addr){
        
        //Removes single quotes
        String address = addr.replace("'", "");
        // Same query shape as the one-argument form, but the function gets the neighborhood first
        // and the address second, matching the bind order below.
        String neighborhood = neigh.replace("'", "");
        
        //Query to geocode addresses
        sql = "WITH query AS (\n" +
	"\tSELECT \n" +
	"\t\tgeocode_address(?,?) AS result\n" +
	")\n" +
        "SELECT\n" +
        "\t(result).address,\n" +
        "\t(result).neighborhood,\n" +
        "\t(result).commune,\n" +
        "\t(result).lon,\n" +
        "\t(result).lat\n" +
        "FROM\n" +
        "\tquery\n" +        
        "WHERE\n" +
        "\t(result).lon IS NOT NULL AND (result).lat IS NOT NULL;";
        
        runGeocoderQuery(sql, neighborhood, address);
    }
    
    
    /**
     * Executes the geocoding query and stores the result
     */    
    public void geocoderQuery(String sql){
        // Runs the given SQL with no parameters; it must return columns named address,
        // neighborhood, commune, lon and lat, since results are read by those names.
        runGeocoderQuery(sql);
    }

    /**
     * Binds each param as a string to the ? markers in order, then copies only the first row into
     * the result fields. With no row, only lon and lat are reset to 0.
     */
    private void runGeocoderQuery(String sql, String... params){
        
        try(Connection con = ds.getConnection()) {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            
            if(rs.next()){
                resultAddress = rs.getString("address");
                resultNeighborhood = rs.getString("neighborhood");
                resultCommune = rs.getString("commune");
                // getDouble would give 0 for SQL NULL, but both geocoding queries already exclude
                // null coordinates.
                resultLongitude = rs.getDouble("lon");
                resultLatitude = rs.getDouble("lat");
            }
            else{
                resultLongitude = 0;
                resultLatitude = 0;
            }
            
            //Releases resources
            con.close();
            
        } catch (SQLException ex){
            // A failed query counts as not found, so no earlier result is reused.
            resultLongitude = 0;
            resultLatitude = 0;
            System.out.println("Error 1 en " + this.getClass().getName() + ":" + ex.toString());
        }
    }
    
    
    /**
     * Appends the sorted, distinct neighborhood names to the existing list without clearing it; on
     * an SQL error the list keeps whatever was added before the failure.
     */
    public void loadNeighborhoods(){
        
        sql ="SELECT\n" +
        "\tDISTINCT neighborhood_name\n" +
        "FROM\n" +
        "\tgeocoder.neighborhood_block_houseid_addresses\n" +
        "\t\tNATURAL JOIN geocoder.neighborhoods\n" +
        "ORDER BY\n" +
        "\tneighborhood_name;";
        
        try (Connection con = ds.getConnection()) {
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            
            while(rs.next())
                neighborhoods.add(rs.getString("neighborhood_name"));
                
        } catch (SQLException e) {
            System.out.println("Error 2 en "+ this.getClass().getName() +":" + e.toString());
        }
    }
    
    
    //AUXILIAR
    /**
     * Escapes a value for COPY text format, where backslash, tab, newline and carriage return are
     * special.
     */
    private static String copyText(String value){
        // The backslash is doubled first so the escapes added after it are not doubled again. A
        // tab between A and B becomes A, backslash, t, B, which COPY reads back as the tab instead
        // of a column break.
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Posts a Faces error message
     * @param msg Message to the user
     */    
    
    public void addFacesErrorMessage(String msg){
        
        FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "ERROR", msg);
        // A null client id makes the message global, not tied to any component.
        FacesContext.getCurrentInstance().addMessage(null, facesMsg);
    }
    
    /**
     * Posts a Faces info message
     * @param msg Message to the user
     */
    public void addFacesSuccessMessage(String msg){
        
        // Same as addFacesErrorMessage but with INFO severity.
        FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_INFO, "INFO", msg);
        FacesContext.getCurrentInstance().addMessage(null, facesMsg);
    }

    
    //GETTER and SETTERS
    public int getProcessedTuples() {
        return processedTuples;
    }

    public void setProcessedTuples(int processedTuples) {
        this.processedTuples = processedTuples;
    }
    
    public void setSearchedNeighborhood(String searchedNeighborhood) {
        this.searchedNeighborhood = searchedNeighborhood;
    }
    
    public boolean isBlockAddressesType1() {
        return blockAddressesType1;
    }

    public void setBlockAddressesType1(boolean blockAddressesType1) {
        this.blockAddressesType1 = blockAddressesType1;
    }

    public List<String> getNeighborhoods() {
        return neighborhoods;
    }

    public void setNeighborhoods(List<String> neighborhoods) {
        this.neighborhoods = neighborhoods;
    }

    public String getSearchedAddress() {
        return searchedAddress;
    }

    public void setSearchedAddress(String searchedAddress) {
        this.searchedAddress = searchedAddress;
    }

    public String getSearchedNeighborhood() {
        return searchedNeighborhood;
    }

    public String getResultAddress() {
        return resultAddress;
    }

    public void setResultAddress(String resultAddress) {
        this.resultAddress = resultAddress;
    }

    public String getResultNeighborhood() {
        return resultNeighborhood;
    }

    public void setResultNeighborhood(String resultNeighborhood) {
        this.resultNeighborhood = resultNeighborhood;
    }

    public String getResultCommune() {
        return resultCommune;
    }

    public void setResultCommune(String resultCommune) {
        this.resultCommune = resultCommune;
    }

    public double getResultLongitude() {
        return resultLongitude;
    }

    public void setResultLongitude(double resultLongitude) {
        this.resultLongitude = resultLongitude;
    }

    public double getResultLatitude() {
        return resultLatitude;
    }

    public void setResultLatitude(double resultLatitude) {
        this.resultLatitude = resultLatitude;
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }    

    public String getClusteringAttributeValue() {
        return clusteringAttributeValue;
    }

    public void setClusteringAttributeValue(String clusteringAttributeValue) {
        // Must name a CSV header when clustering is on; the value "none" is reported by processCSV
        // as a missing selection.
        this.clusteringAttributeValue = clusteringAttributeValue;
    }

    public String getGeocodingSourceOption() {
        return geocodingSourceOption;
    }

    public void setGeocodingSourceOption(String geocodingSourceOption) {
        // Only "address" triggers geocoding in processCSV, and loadCSVFile resets this to
        // "address" on each upload.
        this.geocodingSourceOption = geocodingSourceOption;
    }

    public String getAddressAttribute() {
        return addressAttribute;
    }

    public void setAddressAttribute(String addressAttribute) {
        this.addressAttribute = addressAttribute;
    }

    public String getLonAttribute() {
        return lonAttribute;
    }

    public void setLonAttribute(String lonAttribute) {
        // Used only when geocodingSourceOption is not "address"; an address run overwrites it with
        // "lon", as it does latAttribute with "lat".
        this.lonAttribute = lonAttribute;
    }

    public String getLatAttribute() {
        return latAttribute;
    }

    public void setLatAttribute(String latAttribute) {
        this.latAttribute = latAttribute;
    }

    public boolean isClusteringData() {
        return clusteringData;
    }

    public void setClusteringData(boolean clusteringData) {
        // When true, processCSV stores each row's clusteringAttributeValue column; when false it
        // stores "-".
        this.clusteringData = clusteringData;
    }

    public boolean isBlockAddressesType2() {
        return blockAddressesType2;
    }

    public void setBlockAddressesType2(boolean blockAddressesType2) {
        this.blockAddressesType2 = blockAddressesType2;
    }

    public String getNeighborhoodAttribute() {
        return neighborhoodAttribute;
    }

    public void setNeighborhoodAttribute(String neighborhoodAttribute) {
        this.neighborhoodAttribute = neighborhoodAttribute;
    }   

    public String getCsvFileName() {
        return csvFileName;
    }

    public void setCsvFileName(String csvFileName) {
        this.csvFileName = csvFileName;
    }

    public String getClusteringValues() {
        return clusteringValues;
    }

    public void setClusteringValues(String clusteringValues) {
        this.clusteringValues = clusteringValues;
    }   

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        // The id keys the rows processCSV deletes, loads and reads back, so after a change the
        // earlier rows are left to BackgroundJob's age-based cleanup.
        this.sessionId = sessionId;
    }
}
