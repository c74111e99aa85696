/*
 * Singleton REST client for a transaction service: it fetches version info, a transaction's
 * configuration, its input count and the document hashes for a certificate, then posts back
 * signatures or an error message. One shared JAX-RS Client is built in the static initializer,
 * using properties for timeouts and proxy, Jackson for JSON and the SSL context from SSLUtils.
 * Every URL is built from the mutable host and transactionId fields of the one shared instance.
 * Callers must therefore set host, and for every call except getInfo also transactionId, before
 * calling. Each call logs its URL and elapsed milliseconds.
 */
package com.belvadex.idazki.delegado.rest.client;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.model.Configuration;
import com.belvadex.idazki.delegado.model.DocumentHashResponse;
import com.belvadex.idazki.delegado.model.Versions;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.JsonUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.ProxyModule;
import com.belvadex.idazki.delegado.utils.SSLUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;

public class TransactionManager {

	private static final Logger LOGGER = LogManager.getLogger(TransactionManager.class);

	private static final String MEDIA_TYPE_APPLICATION_PLUS_JSON = "application/*+json";

	private static final String MEDIA_TYPE_TEXT_JSON = "text/json";

	private static final String MEDIA_TYPE_APPLICATION_JSON = MediaType.APPLICATION_JSON + ";" + MEDIA_TYPE_APPLICATION_PLUS_JSON
            + ";" + MEDIA_TYPE_TEXT_JSON;

	private static final String PATH = "transactions";

	/**
	 * MessageFormat fills {0} with transactionId, so the id "abc" gives "/abc/configuration/get";
	 * a single quote in the id would be read by MessageFormat as quoting.
	 */
	private static final String CONFIGURATION = "/{0}/configuration/get";

	public static final String INPUT_COUNT = "/{0}/input/count/get";

	private static final String HASH_GET = "hash/get";

	private static final String SIGN_UPDATE = "signature/patch";

	private static final String ERROR_ADD = "error/add";

	private static final String INFO_GET = "version/info/get";

	private String host;

	private String transactionId;

    /**
     * Static initializers run in source order, so this instance exists before the client block
     * below runs; the empty constructor does not depend on CLIENT.
     */
    private static final TransactionManager INSTANCE = new TransactionManager();

    /**
     * Stays null when building the client fails; that failure is logged as an error, and every
     * later request then throws NullPointerException at CLIENT.target.
     */
    private static Client CLIENT = null;

    static {
        // The static block runs once per class load, so CLIENT is always null here and the check
        // always passes.
        if (CLIENT == null) {
            try {
                CLIENT = getRestClient();
            } catch (Exception e) {
                LOGGER.error("Error al inicializar el cliente REST: " + LogUtils.printStackTrace(e));
            }
        }
    }

    private TransactionManager() {

    }

    public static TransactionManager getInstance() {
        return INSTANCE;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Función que obtiene la información de versiones del servidor
     *
     * @return Versions Información de versiones
     */
    public Versions getInfo() throws Exception {

        LOGGER.trace("getInfo()");

        IdazkiDelegadoData.getInstance().setProcessLocation("GET_INFO");

        final WebTarget webTarget = CLIENT.target(host).path(INFO_GET);
        // request(...) sets the accepted response types, and the accept(...) call below adds the
        // JSON types to them, so the Accept header carries both.
        final Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_FORM_URLENCODED);

        final long init = System.currentTimeMillis();

        final Response response = invocationBuilder
                .accept(MEDIA_TYPE_APPLICATION_JSON)
                .get();

        // The status is not checked; an error or non-JSON body shows up as an exception from
        // readEntity.
        this.logURL(webTarget, "get", init, System.currentTimeMillis());

        final Versions versions = response.readEntity(Versions.class);

        LOGGER.trace(JsonUtils.toJSON(versions));

        return versions;

    }

    /**
     * Función que obtiene la configuración de la transacción seleccionada
     *
     * @return Configuration Configuración de la transacción seleccionada
     */
    public Configuration getConfig() throws Exception {

        LOGGER.trace("getConfig()");

        IdazkiDelegadoData.getInstance().setProcessLocation("GET_CONFIG");

        final WebTarget webTarget = CLIENT.target(host).path(PATH).path(MessageFormat.format(CONFIGURATION, transactionId));
        final Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_FORM_URLENCODED);

        final long init = System.currentTimeMillis();

        final Response response = invocationBuilder
                .accept(MEDIA_TYPE_APPLICATION_JSON)
                .get();

        this.logURL(webTarget, "get", init, System.currentTimeMillis());

        return response.readEntity(Configuration.class);
    }

    /**
     * Función que obtiene el número de documentos que vamos a tratar
     *
     * @return Integer Numero de documentos
     */
    public Integer getInputCount() throws Exception {
        LOGGER.trace("getInputCount()");

        final WebTarget webTarget = CLIENT.target(host).path(PATH).path(MessageFormat.format(INPUT_COUNT, transactionId));
        final Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_FORM_URLENCODED);

        final long init = System.currentTimeMillis();

        final Response response = invocationBuilder
                .accept(MEDIA_TYPE_APPLICATION_JSON)
                .get();

        this.logURL(webTarget, "get", init, System.currentTimeMillis());

        // Jackson maps a bare JSON number in the body to the Integer.
        return response.readEntity(Integer.class);
    }

    /**
     * Función que obtiene los hashes de los documentos a firmar
     *
     * @param x509 { String }
     * @return List<DocumentHashResponse> Hashes de los documentos
     */
    public List<DocumentHashResponse> getHash(String x509) throws Exception {

        LOGGER.trace("getHash()");

        // Here the id is added as its own segment, giving transactions/abc/hash/get for id "abc".
        final WebTarget webTarget = CLIENT.target(host).path(PATH).path(transactionId).path(HASH_GET);
        final Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_FORM_URLENCODED);

        MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
        formData.add("x509", x509);

        final long init = System.currentTimeMillis();

        // The certificate goes as a form field named x509 in a PUT body.
        Response response = invocationBuilder
                .accept(MEDIA_TYPE_APPLICATION_JSON)
                .put(Entity.form(formData));

        this.logURL(webTarget, "put", init, System.currentTimeMillis());

        // The anonymous GenericType subclass keeps the element type, so Jackson builds
        // DocumentHashResponse objects, not maps.
        return response.readEntity(new GenericType<List<DocumentHashResponse>>() {
        });
    }

    /**
     * Función que actualiza las firmas del servidor con las firmas de los documentos.
     *
     * @param signatureList { List<String> }
     */
    public void updateSignatures(List<String> signatureList) throws Exception {

        LOGGER.trace("updateSignatures()");

        final WebTarget webTarget = CLIENT.target(host).path(PATH).path(transactionId).path(SIGN_UPDATE);
        final long init = System.currentTimeMillis();
        final Builder invocationBuilder = webTarget.request(MEDIA_TYPE_APPLICATION_JSON);

        // The response is discarded, so a failure status from the server raises nothing here; only
        // transport errors throw.
        invocationBuilder.post(Entity.json(signatureList));

        this.logURL(webTarget, "post", init, System.currentTimeMillis());
    }

    /**
     * Función que envia los error ocurridos a los servicios Rest.
     *
     * @param error { String }
     */
    public void sendError(String error) throws Exception {

        LOGGER.trace("sendError()");

        final WebTarget webTarget = CLIENT.target(host).path(PATH).path(transactionId).path(ERROR_ADD);
        final long init = System.currentTimeMillis();
        final Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_FORM_URLENCODED);

        MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
        formData.add("error-message", error);

        // As with updateSignatures, the reply is ignored and the call returns once the server
        // answers.
        invocationBuilder
                .accept(MediaType.TEXT_PLAIN)
                .post(Entity.form(formData));

        this.logURL(webTarget, "post", init, System.currentTimeMillis());

    }

    /**
     * Reads the properties on every lookup. A missing or blank timeout leaves the client default,
     * and a non-numeric one throws NumberFormatException, which the static block catches, leaving
     * CLIENT null.
     */
    private static Client getRestClient() throws Exception {

        ClientBuilder clientBuilder = ClientBuilder.newBuilder();

        String connectTimeOutStr = ConfigurationUtils.loadProperties().getProperty("connectTimeOut");
        if (StringUtils.isNotBlank(connectTimeOutStr)) {
            int connectTimeOut = Integer.parseInt(connectTimeOutStr);
            clientBuilder.connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS);
        }

        String readTimeOutStr = ConfigurationUtils.loadProperties().getProperty("readTimeOut");
        if (StringUtils.isNotBlank(readTimeOutStr)) {
            int readTimeOut = Integer.parseInt(readTimeOutStr);
            clientBuilder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }

        String proxyAuto = ConfigurationUtils.loadProperties().getProperty("proxyAuto");
        // A missing proxyAuto counts as true here. Both branches build the same client; they
        // differ only in whether proxy setup runs, so proxyAuto=false skips initProxy entirely.
        if (proxyAuto == null || "true".equalsIgnoreCase(proxyAuto)) {
            String proxy = ConfigurationUtils.loadProperties().getProperty("proxy");
            if (StringUtils.isBlank(proxy)) {
                initProxy(false);
            } else {
                initProxy(true);
            }
            // Assigns the static field directly as well as returning it; the static block then
            // stores the same object again.
            CLIENT = clientBuilder
                    .register(JacksonJsonProvider.class)
                    .sslContext(SSLUtils.getInstance())
                    .build();
        } else {
            CLIENT = clientBuilder
                    .register(JacksonJsonProvider.class)
                    .sslContext(SSLUtils.getInstance())
                    .build();
        }

        return CLIENT;
    }

    /**
     * Sets proxy system properties first when asked, that is when the proxy property is non-blank.
     * After that it configures the automatic proxy only if proxyAuto parses as true.
     */
    private static void initProxy(final boolean configSystemProperties) throws Exception {

        if (configSystemProperties) {
            ProxyModule.configProxySystemProperties();
        }

        String proxyAuto = ConfigurationUtils.loadProperties().getProperty("proxyAuto");
        String proxyAutoUser = ConfigurationUtils.loadProperties().getProperty("proxyAutoUser");
        String proxyAutoPassword = ConfigurationUtils.loadProperties().getProperty("proxyAutoPassword");
        // Boolean.parseBoolean(null) is false, so when proxyAuto is absent getRestClient calls
        // this method but no ProxyModule is configured; only the system properties may have been
        // set.
        if (Boolean.parseBoolean(proxyAuto)) {
            // Credentials are used only when both user and password are non-blank; otherwise the
            // no-argument configuration runs.
            if (StringUtils.isNotBlank(proxyAutoUser) && StringUtils.isNotBlank(proxyAutoPassword)) {
                ProxyModule proxyModule = new ProxyModule();
                proxyModule.configureProxy(proxyAutoUser, proxyAutoPassword);
            } else {
                ProxyModule proxyModule = new ProxyModule();
                proxyModule.configureProxy();
            }
        }
    }

    /**
     * Método que registra en el logger la llamada remota.
     *
     * @param webTarget { WebTarget } Objeto de petición web.
     * @param method    { String } Método de consumo del servicio.
     * @param init      { long } Hora de inicio de la operación.
     * @param end       { long } Hora final de la operación.
     */
    private void logURL(final WebTarget webTarget, final String method, final long init, final long end) {
        // The elapsed time is end minus init, so a GET started at 1000 and ended at 1250 logs
        // timer_id_getHttp=250ms.
        LOGGER.trace("URL: " + webTarget.getUri().toString() + " (timer_id_" + method + "Http="
                + (end - init) + "ms)");
    }

}
