package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.swt.graphics.Image;
import org.json.JSONObject;
import org.json.JSONTokener;

/** backend driver: access to the data of a server
 */
abstract class BackendDriver extends Backend
{
  // date/time format of JIRA, e. g. 2026-12-16T12:00:00.000+0000
  protected static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  protected final String                    baseUrl;
  protected final int                       timeout;           // connect timeout [s]
  protected final boolean                   checkCertificate;
  protected final String                    loginName;
  protected final String                    password;
  protected final Settings.CertificateTypes certificateType;
  protected final String                    proxyURL;
  protected final String                    proxyLoginName;
  protected final String                    proxyPassword;
  public    final Image                     logo;

  /** create none driver
   */
  BackendDriver()
  {
    this(null,0,true,"","",Settings.CertificateTypes.DEFAULT,"","","",null);
  }

  /** create driver
   * @param baseUrl server URL
   * @param timeout connect timeout [s]
   * @param checkCertificate false to accept any certificate and host name
   * @param loginName login name or empty
   * @param password password or empty
   * @param certificateType certificate type
   * @param proxyURL proxy URL (http://host:port) or empty
   * @param proxyLoginName proxy login name or empty
   * @param proxyPassword proxy password or empty
   * @param logo logo image or null
   */
  BackendDriver(String baseUrl, int timeout, boolean checkCertificate, String loginName, String password, Settings.CertificateTypes certificateType, String proxyURL, String proxyLoginName, String proxyPassword, Image logo)
  {
    this.baseUrl          = (baseUrl != null) ? baseUrl.replaceAll("/+$","") : null;
    this.timeout          = timeout;
    this.checkCertificate = checkCertificate;
    this.loginName        = loginName;
    this.password         = password;
    this.certificateType  = certificateType;
    this.proxyURL         = proxyURL;
    this.proxyLoginName   = proxyLoginName;
    this.proxyPassword    = proxyPassword;
    this.logo             = logo;
  }

  abstract public Types getType();

  abstract public Issue loadIssue(Id id) throws BackendException;
  abstract public void storeIssue(Issue issue) throws BackendException;
  abstract public void updateIssue(Issue fromIssue, Issue toIssue) throws BackendException;
  abstract public void deleteIssue(Issue issue) throws BackendException;

  abstract public TimeEntry loadTimeEntry(Id projectId, Id issueId, Id timeEntryId) throws BackendException;
  abstract public void storeTimeEntry(TimeEntry timeEntry) throws BackendException;
  abstract public void updateTimeEntry(TimeEntry fromTimeEntry, TimeEntry toTimeEntry) throws BackendException;
  abstract public void deleteTimeEntry(TimeEntry timeEntry) throws BackendException;

  abstract public void getUsers(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException;
  abstract public User getCurrentUser(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException;
  abstract public void getRoles(BackendProgress backendProgress, EntityHandler<Role> entityHandler) throws BackendException;
  abstract public void getTrackers(BackendProgress backendProgress, EntityHandler<Tracker> entityHandler) throws BackendException;
  abstract public void getEpicNames(BackendProgress backendProgress, EntityHandler<EpicName> entityHandler) throws BackendException;
  abstract public void getStatus(BackendProgress backendProgress, EntityHandler<Status> entityHandler) throws BackendException;
  abstract public void getPriorities(BackendProgress backendProgress, EntityHandler<Priority> entityHandler) throws BackendException;
  abstract public void getActivities(BackendProgress backendProgress, EntityHandler<Activity> entityHandler) throws BackendException;
  abstract public void getProjects(BackendProgress backendProgress, EntityHandler<Project> entityHandler) throws BackendException;
  abstract public void getMembers(BackendProgress backendProgress, EntityHandler<Member> entityHandler) throws BackendException;
  abstract public Member getCurrentMember(BackendProgress backendProgress, Id projectId, EntityHandler<Member> entityHandler) throws BackendException;
  abstract public void getVersions(BackendProgress backendProgress, EntityHandler<Version> entityHandler) throws BackendException;
  abstract public void getIssues(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<Issue> entityHandler) throws BackendException;
  abstract public void getTimeEntries(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<TimeEntry> entityHandler) throws BackendException;

  /** get current user (sign-in)
   * @param backendProgress progress or null
   * @return user or null if the sign-in failed
   */
  public User getCurrentUser(BackendProgress backendProgress) throws BackendException
  {
    return getCurrentUser(backendProgress,null);
  }

  /** get member of the current user in a project
   * @param projectId project id
   * @return member or null
   */
  public Member getCurrentMember(Id projectId) throws BackendException, InterruptedException
  {
    return getCurrentMember(null,projectId,null);
  }

  /** get possible status transitions of an issue
   * @param backendProgress progress or null
   * @param issueId issue id
   * @param entityHandler handler
   */
  public void getStatusTransitions(BackendProgress backendProgress, Id issueId, EntityHandler<StatusTransition> entityHandler) throws BackendException, InterruptedException
  {
  }

  /** local database was re-initialized: drop cached data
   */
  public void reinit()
  {
  }

  public boolean isEpicNameSupported()
  {
    return false;
  }

  public boolean isActivitySupported()
  {
    return false;
  }

  public boolean isEditProgressSupported()
  {
    return false;
  }

  /** hand an item to a handler: handle, then done
   * @param entityHandler handler or null
   * @param item item
   */
  protected static <T> void handle(EntityHandler<T> entityHandler, T item) throws BackendException
  {
    if (entityHandler != null)
    {
      entityHandler.handle(item);
      entityHandler.done(item);
    }
  }

  /** report progress
   * @param backendProgress progress or null
   * @param n number done
   * @param total total number
   */
  protected static void progress(BackendProgress backendProgress, int n, int total)
  {
    if (backendProgress != null) backendProgress.setSelection(n,total);
  }

  /** set authorization of a request; default: basic authentication with login name and password
   * @param connection connection
   */
  protected void authorize(HttpURLConnection connection)
  {
    if (!loginName.isEmpty())
    {
      connection.setRequestProperty("Authorization","Basic "+Base64.getEncoder().encodeToString((loginName+":"+password).getBytes(StandardCharsets.UTF_8)));
    }
  }

  /** send request to the server
   * @param method HTTP method
   * @param path path and query below the server URL
   * @param body JSON body or null
   * @return response JSON (object or array) or null if empty
   */
  protected Object request(String method, String path, JSONObject body) throws BackendException
  {
    URL url = null;
    try
    {
      url = URI.create(baseUrl+path).toURL();

      // connect
      Proxy proxy = Proxy.NO_PROXY;
      if (!proxyURL.isEmpty())
      {
        URL proxyUrl = URI.create(proxyURL).toURL();
        proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyUrl.getHost(),(proxyUrl.getPort() > 0) ? proxyUrl.getPort() : 8080));
      }
      HttpURLConnection connection = (HttpURLConnection)url.openConnection(proxy);
      if (connection instanceof HttpsURLConnection)
      {
        if (!checkCertificate || (certificateType == Settings.CertificateTypes.SELF_SIGNED))
        {
          ((HttpsURLConnection)connection).setSSLSocketFactory(getAnyCertificateContext().getSocketFactory());
        }
        if (!checkCertificate)
        {
          ((HttpsURLConnection)connection).setHostnameVerifier(ANY_HOSTNAME_VERIFIER);
        }
      }
      if (!proxyLoginName.isEmpty())
      {
        connection.setRequestProperty("Proxy-Authorization","Basic "+Base64.getEncoder().encodeToString((proxyLoginName+":"+proxyPassword).getBytes(StandardCharsets.UTF_8)));
      }
      connection.setConnectTimeout(timeout*1000);
      connection.setReadTimeout(READ_TIMEOUT);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept","application/json");
      authorize(connection);

      // send
      if (body != null)
      {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
        try (OutputStream output = connection.getOutputStream())
        {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }

      // receive
      int    code = connection.getResponseCode();
      String text = read((code < 400) ? connection.getInputStream() : connection.getErrorStream());
      if (code >= 400)
      {
        throw new BackendException(String.format("%s %s: %d %s",method,url,code,text));
      }

      return text.trim().isEmpty() ? null : new JSONTokener(text).nextValue();
    }
    catch (IOException|GeneralSecurityException|IllegalArgumentException exception)
    {
      throw new BackendException(String.format("%s %s: %s",method,(url != null) ? url : path,exception));
    }
  }

  /** check HTTP status of a failed request
   * @param exception exception of request()
   * @param code HTTP status code
   * @return true iff the request failed with this status
   */
  protected static boolean isStatus(BackendException exception, int code)
  {
    return (exception.getMessage() != null) && exception.getMessage().contains(": "+code+" ");
  }

  /** get text or ""
   */
  protected static String text(JSONObject object, String name)
  {
    return object.optString(name,"");
  }

  /** parse date of a server: yyyy-mm-dd (local day), ISO instant or JIRA date/time
   * @param text date text or null
   * @return date or null
   */
  protected static Date parseDate(String text)
  {
    if ((text == null) || text.isEmpty()) return null;

    if      (text.length() == 10)  return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    else if (text.endsWith("Z"))   return Date.from(Instant.parse(text));
    else                           return Date.from(OffsetDateTime.parse(text,DATETIME_FORMATTER).toInstant());
  }

  /** format day as yyyy-mm-dd
   * @param date date
   * @return text
   */
  protected static String formatDay(Date date)
  {
    return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
  }

  private static String read(InputStream input) throws IOException
  {
    if (input == null) return "";
    try (InputStream in = input)
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      in.transferTo(buffer);
      return buffer.toString(StandardCharsets.UTF_8);
    }
  }

  private static SSLContext getAnyCertificateContext() throws GeneralSecurityException
  {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null,
                 new TrustManager[]
                 {
                   new X509TrustManager()
                   {
                     public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                     public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                     public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                   }
                 },
                 null
                );
    return context;
  }
}

/* end of file */
