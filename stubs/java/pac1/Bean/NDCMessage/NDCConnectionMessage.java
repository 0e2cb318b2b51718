/*
 * Stand-in for the collector that forwards messages to the application agents inside the
 * monitored JVMs. No collector or application agent runs here: each message is answered on this
 * machine, and a message it does not handle gets an "Error=" reply that names it.
 */
package pac1.Bean.NDCMessage;

public class NDCConnectionMessage {

  public String getDataFromNDC(NDCMessageParameters params, boolean async) {
    return "Error=message " + params.getNdMsgName() + " is not handled by the collector on this machine;";
  }
}
