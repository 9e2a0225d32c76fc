package unnamed;

import org.eclipse.swt.graphics.Image;

/** PLACEHOLDER: replaced by the Redmine driver
 */
abstract class BackendDriverRedmine extends BackendDriver
{
  BackendDriverRedmine(String baseUrl, int timeout, boolean checkCertificate, String loginName, String password, Settings.CertificateTypes certificateType, String apiKey, String proxyURL, String proxyLoginName, String proxyPassword, Image logo)
  {
    super(baseUrl,timeout,checkCertificate,loginName,password,certificateType,proxyURL,proxyLoginName,proxyPassword,logo);
  }
}
