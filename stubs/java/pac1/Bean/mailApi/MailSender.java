/*
 * Stand-in for the product's mail sender: sends an HTML mail through SMTP with javax.mail.
 */
package pac1.Bean.mailApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {

  private String host;
  private int port;
  private String sender;
  private String password;
  private final List<String> recipients = new ArrayList<String>();

  public void setSmtpProperty(String host, int port, String sender, String password, String recipient, String cc) {
    this.host = host;
    this.port = port;
    this.sender = sender;
    this.password = password;
    setReciepients(recipient);
  }

  public void setReciepients(String recipient) {
    if (recipient != null && !recipient.trim().isEmpty())
      recipients.add(recipient.trim());
  }

  public boolean sendMail(String subject, String body) {
    try {
      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      props.put("mail.smtp.port", String.valueOf(port));
      MimeMessage message = new MimeMessage(Session.getInstance(props));
      message.setFrom(new InternetAddress(sender));
      for (String recipient : recipients)
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
      message.setSubject(subject);
      message.setContent(body, "text/html; charset=utf-8");
      if (password == null || password.isEmpty())
        Transport.send(message);
      else
        Transport.send(message, sender, password);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
