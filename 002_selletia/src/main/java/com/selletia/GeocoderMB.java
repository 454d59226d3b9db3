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

/**
 * View-scoped bean that geocodes one typed address or every row of an uploaded CSV file. CSV rows
 * are written to csv_data tagged with the HTTP session id and an upload timestamp, which
 * BackgroundJob uses to purge them after about an hour.
 */
@ManagedBean
@ViewScoped
public class GeocoderMB implements Serializable{
    //Atributos Geodecodificación de direcciones
    private String searchedAddress;
    private String searchedNeighborhood;  
    private boolean blockAddressesType1;
    private String resultAddress;
    private String resultNeighborhood;
    private String resultCommune;
    private double resultLongitude;
    private double resultLatitude;
    private List<String> neighborhoods;
    
    //Atributos de Procesamiento Archivo CSV
    private List<String> attributeNames;
    private String clusteringAttributeValue;
    private String geocodingSourceOption;
    private String addressAttribute;
    private String neighborhoodAttribute;
    private String lonAttribute;
    private String latAttribute;
    private String clusteringValues;
    private boolean clusteringData;
    private boolean blockAddressesType2;
    private String csvFileName;
    private byte[] csvFileData;
    private int tuples;
    private int processedTuples;
    private StringBuilder sb; 
    private CopyManager cpManager;
    private String sql;
    
    private String sessionId;
    
    //Conecion base de datos
    @Resource(name = "jdbc/pastoview")
    private DataSource ds;

    /**
     * These defaults apply before any upload: clusteringValues stays "undefined" until a file is
     * processed, and "Ninguno" is the file name used in messages.
     */
    public GeocoderMB() {
        this.neighborhoods = new ArrayList<>();
        this.clusteringValues = "undefined";
        this.csvFileName = "Ninguno";
        this.blockAddressesType1 = false;
        this.blockAddressesType2 = false;
        this.geocodingSourceOption = "address";
        this.clusteringData = false;
    }
    
    @PostConstruct
    public void init(){
        // Obtener el id de la sesión http del usuario.
        FacesContext fCtx = FacesContext.getCurrentInstance();
        // getSession(false) never creates a session, so the bean needs one to exist already. The
        // id read here scopes every delete, insert and select on csv_data.
        HttpSession session = (HttpSession) fCtx.getExternalContext().getSession(false);
        this.sessionId = session.getId();
        
        this.searchedAddress = "";
        this.searchedNeighborhood = "";
        this.resultAddress = "";
        this.resultNeighborhood  = "";
        this.resultCommune  = "";
        this.resultLongitude = 0.0;
        this.resultLatitude = 0.0;
        
        // Appends to the list created in the constructor, once per bean instance.
        this.loadNeighborhoods();
        // Notificar al archivo de Log la ejecución del método
        System.out.println("PASTO VIEW info: Ejecución método PostConstruct. Id Sesion: "+ this.sessionId);
    }
    
    /**
     * Procesa la dirección ingresada por el usuario.
     * Este método geocodifica la dirección ingresada, sola o junto con el
     * barrio seleccionado.
     * Si el proceso de geocodificación fue exitoso, se muestra un mensaje de 
     * exito, y en caso de fallo, se muestra un mensaje de error.
     */
    public void processAddress(){
        if(!this.blockAddressesType1){
            // The quotes added here are stripped again by addressGeocoding, together with any
            // quotes the user typed, so the query receives the bare text.
            this.addressGeocoding("'" + this.searchedAddress + "'");
        }else{
            this.addressGeocoding("'" + this.searchedNeighborhood + "'","'" + 
                                   this.searchedAddress + "'");
        }
        // A result with either coordinate exactly 0.0 counts as not found. runGeocoderQuery sets
        // both to 0.0 when no row comes back or the query fails.
        if(this.resultLongitude != 0.0 && this.resultLatitude != 0.0){
            this.addFacesSuccessMessage("Direccion encontrada.");
        }else{
            this.addFacesErrorMessage("Dirección no encontrada. Verifique la dirección ingresada.");
        }
    }

    /**
     * Carga un archivo CSV a la aplicación.
     * Este método recibe un evento que contiene el archivo CSV seleccionado por
     * el usuario, y realiza las operaciones correspondientes, para que el 
     * archivo CSV pueda ser utilizado por la aplicación.
     * @param event evento de subida que contiene el archivo CSV
     */
    public void loadCSVFile(FileUploadEvent event){
        // Only the header row is parsed here, and the raw bytes are kept so processCSV can read
        // the data rows later. An empty file makes readNext return null, and Arrays.asList then
        // throws NullPointerException, which is handled below.
        try{
            // Obtener el archivo desde el evento
            UploadedFile csvFile = event.getFile();
            // Leer y almacenar los datos del archivo CSV
            this.csvFileData = csvFile.getContents();
            // Obtener el nombre del archivo CSV
            this.csvFileName = csvFile.getFileName();
            // Obtener el primer registro del archivo CSV (atributos)
            CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(this.csvFileData)));
            // Asignar los valores contenidos en el primer registro del CSV a
            // la variable que contiene los nombres de atributos
            this.attributeNames = Arrays.asList(reader.readNext());
            // Notificar en la UI que el archivo fue cargado satisfactoriamente
            this.geocodingSourceOption = "address";
            this.addFacesSuccessMessage("Archivo '" + this.csvFileName + "' subido correctamente.");
        } catch (IOException | NullPointerException ex){
            // Descartar un archivo vacío o ilegible, para no procesarlo con los atributos de uno anterior
            this.csvFileData = null;
            this.addFacesErrorMessage("No se pudo leer el archivo '" + this.csvFileName + "'.");
            // Notificar al archivo de Log que ocurrió un error de lectura del CSV
            System.out.println("-- PASTO VIEW info: ERROR 2 - Clase "+this.getClass().getName()+". "+ex.getMessage()+" --");
        }
    }
    
    /**
     * Procesa el archivo CSV cargado por el usuario.
     * Este método realiza el procesamiento correspondiente del archivo CSV seleccionado
     * por el usuario. Para esto, se deben realizar las configuraciones necesarias desde
     * la UI. Una vez el archivo CSV es procesado correctamente, se almacena en la base de
     * datos de PastoView, para su posterior consulta.
     */
    public void processCSV(){
        // Reiniciar las etiquetas utilizadas para el agrupamiento de los datos
        this.clusteringValues = "undefined";
        // Obtener una conexión a la base de datos, que se cierra también si ocurre un error
        try(Connection conn = ds.getConnection()){
            // Antes de subir un nuevo CSV eliminar uno si existiese en la tabla temporal
            this.sql = "DELETE FROM csv_data\n" +
                       "WHERE session_id LIKE ?;";
            // Clears this session's previous rows first, so a session holds at most one file at a
            // time. This runs before the file is read, so the old rows are gone even if processing
            // then fails.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, this.sessionId);
            stmt.executeUpdate();
            // Crea un objeto StringBuilder
            this.sb = new StringBuilder();
            // Crea un objeto CopyManager usando la conexión a la base de datos 
            this.cpManager = new CopyManager(conn.unwrap(BaseConnection.class));
            // Instanciar un objeto Reader para procesar el archivo CSV
            CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(csvFileData)));
            reader.readNext(); //Obtiene los atributos del csv sin almacenarlos, porque ya se obtuvieron al subir el csv
            // Each buffered line holds the session id, this timestamp, the row JSON, the
            // clustering value or "-", lon and lat, separated by tabs. COPY without a column list
            // maps these to the table's columns in that order. One timestamp serves the whole
            // file, so all its rows expire in the same purge run.
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            // tuples counts every data row, while processedTuples counts only rows with both
            // coordinates non-zero. Rows that fail geocoding are still stored, with 0.0
            // coordinates.
            this.tuples = 0;
            this.processedTuples = 0;
            // Each value is keyed by the header name at the same position. A duplicate header
            // keeps the later column's value. A row longer than the header throws
            // IndexOutOfBoundsException, and nothing from the file is stored. In coordinate mode
            // getDouble also parses numeric strings, and a non-numeric lon or lat aborts the whole
            // file with JSONException.
            String[] nextLine;
            // Comenzar el recorrido de las tuplas
            while ((nextLine = reader.readNext()) != null) {
                // Aumentar en uno el contador de tuplas
                this.tuples++;
                // Instanciar un objeto Json en el que se almacenará la tupla actual
                JSONObject properties = new JSONObject();
                // Recorrer la tupla actual
                for (int i = 0; i < nextLine.length; i++) {
                    // Almacenar los datos de la tupla en el objeto Json
                    properties.put(this.attributeNames.get(i), nextLine[i]);
                }
                // Si se selecciono la opción de geocodificar las direcciones de la tupla 
                if(this.geocodingSourceOption.compareTo("address")==0){
                    // Si no hay ningún bloque en el que se encuentren las direcciones del CSV
                    if(!this.blockAddressesType2)
                        // Procesar las direcciones como si cada una contuviese toda la información necesaria 
                        this.addressGeocoding(properties.getString(this.addressAttribute));
                    else
                        // Procesar las direcciones como si se especificara el barrio o comuna y la dirección
                        this.addressGeocoding(properties.getString(this.neighborhoodAttribute),
                                              properties.getString(this.addressAttribute));
                    
                    // En este punto los atributos de la latitud y la longitud tienen los valores dados 
                    // por la geodecodificación de la dirección.
                    this.lonAttribute = "lon";
                    // These keys are fixed in address mode. They replace any lon/lat attribute
                    // chosen in the UI and stay set for later runs, and a CSV column named lon or
                    // lat is overwritten by the geocoded value. Each row costs one geocoding query
                    // on its own connection.
                    this.latAttribute = "lat";
                    
                    // Almacenar el valor de la longitud en el objeto Json
                    properties.put(this.lonAttribute, this.resultLongitude);
                    // Almacenar el valor de la latitud en el objeto Json                 
                    properties.put(this.latAttribute, this.resultLatitude);
                    
                    // Si los valores de la longitud y la latitud no son cero, significa que la dirección fue
                    // geocodificada correctamente.
                    if(this.resultLongitude != 0.0 && this.resultLatitude != 0.0)
                        this.processedTuples++;
                }else{
                    // Si por el contrario la latitud y longitud ya están definidas en el archivo CSV
                    // se verifica que ninguno de ellos tenga un valor de cero, si lo tienen, la tupla
                    // no se considerará geocodificada
                    if(properties.getDouble(this.lonAttribute) != 0.0 &&
                       properties.getDouble(this.latAttribute) != 0.0)
                        this.processedTuples++;  
                }
                // Si se selecciono la opción de agrupar los datos
                if(this.clusteringData)
                    this.sb.append(this.sessionId) 
                            .append("\t") 
                            .append(ts) 
                            .append("\t") 
                            .append(copyText(properties.toString())) 
                            .append("\t") 
                            .append(copyText(properties.getString(this.clusteringAttributeValue)))
                            .append("\t")
                            .append(properties.getDouble(this.lonAttribute))
                            .append("\t")
                            .append(properties.getDouble(this.latAttribute))
                            .append("\n");
                else
                    this.sb.append(this.sessionId) 
                           .append("\t") 
                           .append(ts)
                           .append("\t")
                           .append(copyText(properties.toString())) 
                           .append("\t") 
                           .append("-")
                           .append("\t")
                           .append(properties.getDouble(this.lonAttribute))
                           .append("\t")
                           .append(properties.getDouble(this.latAttribute))
                           .append("\n"); 
            }
            // Ingresa todos los datos en la BD en una sola operación COPY
            this.cpManager.copyIn("COPY csv_data FROM STDIN", new StringReader(sb.toString()));
            // Elimina todos los elementos que se almacenaron en el buffer
            this.sb.delete(0, this.sb.length());
            // Collects the distinct clustering values, sorted, from rows with both coordinates
            // non-zero, as a comma-terminated list: values B, A and A give "A,B,". A value seen
            // only on ungeocoded rows is left out.
            if(this.clusteringData){
                // Obtiene los diferentes tipos de agrupamiento de la tabla temporal 
                this.clusteringValues = "";
                this.sql = "SELECT DISTINCT clustering_values AS values \n"+
                           "FROM csv_data\n"+
                           "WHERE session_id LIKE ? AND (lon <> 0 AND lat <> 0)\n"+
                           "ORDER BY clustering_values;";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, this.sessionId);
                ResultSet rs = ps.executeQuery();
                while(rs.next())
                    this.clusteringValues +=rs.getString("values") + ",";
            }
            // Cerrar la conexión a la base de datos
            conn.close();
            // Notificar en la UI que el archivo fue procesado correctamente
            this.addFacesSuccessMessage("Procesamiento del archivo '"+ this.csvFileName +"' finalizado. " +
                                        "\nTuplas procesadas; " + 
                                        this.processedTuples+"/"+this.tuples);
        } catch(NullPointerException | IndexOutOfBoundsException | IOException |  SQLException | JSONException ex){
            // Si no se cargó ningún archivo CSV y se presionó el botón de procesamiento se muetra una exepción
            if(this.csvFileData == null){
                // A null csvFileData makes the ByteArrayInputStream constructor throw
                // NullPointerException, which lands here.
                this.addFacesErrorMessage("No se ha seleccionado un archivo CSV");
            }else if (this.clusteringData && this.clusteringAttributeValue.compareTo("none") == 0){
                // Si el agrupamiento de datos está activado y no se ha seleccionado uno, se muestra una exepción
                FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "ERROR", 
                                                         "Agrupamiento de datos activado. Por favor seleccione un atributo.");
                // Unlike the other messages, this one is attached to the component with client id
                // successInfo instead of being global.
                FacesContext.getCurrentInstance().addMessage("successInfo", facesMsg);
            }else{
                // En caso de que otro error ocurra, se muestra un error general
                this.addFacesErrorMessage("La configuración seleccionada no es valida.");
                // Notificar al archivo de Log que ocurrió un error de lectura del CSV
                System.out.println("-- PASTO VIEW info: ERROR 3 - Clase "+this.getClass().getName()+". "+ex.getMessage()+" --");
            }
        }
    }
    
    /**
     * Strips all single quotes, then binds the text as the parameter of geocode_address. The WHERE
     * clause drops a result with null lon or lat, which runGeocoderQuery treats as not found.
     */
    public void addressGeocoding(String addr){
        String address = addr.replace("'","");
        this.sql = "WITH geocoded AS(\n" +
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
        this.runGeocoderQuery(sql, address);
    }
    
    /**
     * Neighborhood binds to the first parameter and address to the second, matching
     * geocode_address(?,?).
     */
    public void addressGeocoding(String neigh, String addr){
        String address = addr.replace("'","");
        String neighborhood = neigh.replace("'","");
        this.sql = "WITH query AS (\n" +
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
        this.runGeocoderQuery(sql, neighborhood, address);
    }
    
    /**
     * The query runs without parameters and must return columns named address, neighborhood,
     * commune, lon and lat. Only the first row is read.
     */
    public void geocoderQuery(String sql){
        this.runGeocoderQuery(sql);
    }
    
    /**
     * Binds params to the placeholders in order, starting at index 1, and reads only the first
     * row. With no row, or on failure, only the coordinates are reset to 0.0. Address,
     * neighborhood and commune keep the previous result's values.
     */
    private void runGeocoderQuery(String sql, String... params){
        try (Connection conn = ds.getConnection()) {
            // Preparar la query
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                this.resultAddress = rs.getString("address");
                this.resultNeighborhood = rs.getString("neighborhood");
                this.resultCommune = rs.getString("commune");
                this.resultLongitude = rs.getDouble("lon");
                this.resultLatitude = rs.getDouble("lat");
            }else{
                this.resultLongitude = 0.0;
                this.resultLatitude = 0.0;
            }
            conn.close();
        }catch(SQLException ex){
            // Una consulta fallida cuenta como dirección no encontrada
            this.resultLongitude = 0.0;
            this.resultLatitude = 0.0;
            System.out.println("Error 1 en " + this.getClass().getName() + ":" + ex.toString());
        }
    }
    
    /**
     * Only neighborhoods that have a row in the joined address table are listed. Each call
     * appends, so a second call would list every name twice. On a database error the list keeps
     * whatever it already held.
     */
    public void loadNeighborhoods(){
        this.sql = "SELECT\n" +
                   "\tDISTINCT neighborhood_name\n" +
                   "FROM\n" +
                   "\tgeocoder.neighborhood_block_houseid_addresses\n" +
                   "\t\tNATURAL JOIN geocoder.neighborhoods\n" +
                   "ORDER BY\n" +
                   "\tneighborhood_name;";
        try (Connection con = ds.getConnection()) {
            // Preparar la query
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                this.neighborhoods.add(rs.getString("neighborhood_name"));
            }
        }catch (SQLException e){
            System.out.println("Error 2 en " + this.getClass().getName() + ":" + e.toString());
        }
    } 
    
    /**
     * Escapa un valor para el formato de texto de COPY, en el que la barra invertida,
     * el tabulador y los saltos de línea son especiales.
     */
    private static String copyText(String value){
        // Backslash is escaped first so the backslashes added for tabs and line breaks are not
        // doubled. A value with a real tab between a and b becomes a, backslash, t, b. A literal
        // backslash-N, which COPY would read as null, is stored as text.
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * A null client id makes the message global rather than tied to one component.
     */
    public void addFacesErrorMessage(String msg){
        FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "ERROR", msg);
        FacesContext.getCurrentInstance().addMessage(null, facesMsg);
    }
    
    public void addFacesSuccessMessage(String msg){
        FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_INFO, "INFO", msg);
        FacesContext.getCurrentInstance().addMessage(null, facesMsg);
    }    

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
        this.clusteringAttributeValue = clusteringAttributeValue;
    }

    public String getGeocodingSourceOption() {
        return geocodingSourceOption;
    }

    public void setGeocodingSourceOption(String geocodingSourceOption) {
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
        return clusteringValues ;
    }

    public void setClusteringValues(String clusteringValues) {
        this.clusteringValues = clusteringValues;
    }
    
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
