package unnamed;

import org.eclipse.swt.graphics.Image;

/** PLACEHOLDER: replaced by the JIRA driver
 */
abstract class BackendDriverJIRA extends BackendDriver
{
  BackendDriverJIRA(String baseUrl, int timeout, boolean checkCertificate, String loginName, String password, Settings.CertificateTypes certificateType, String apiKey, String proxyURL, String proxyLoginName, String proxyPassword, Image logo)
  {
    super(baseUrl,timeout,checkCertificate,loginName,password,certificateType,proxyURL,proxyLoginName,proxyPassword,logo);
  }
}
