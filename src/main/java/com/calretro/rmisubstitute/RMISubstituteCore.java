package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiExecutable;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RMISubstituteCore {


  private static final String CONTEXT = "invokeContext";
  private static final String CLASSNAME = "invokeClassName";
  private static final String METHODNAME = "invokeMethodName";
  private static final String RESULTCODE = "invokeResultCode";

  private static final String RC_AUTHFAILED = "invokeAuthFailed"; // call don't authorized on this device with the given RMIContext
  private static final String RC_EXECFAILED = "invokeExecFailed"; // an exception has been thrown on this side while executing the invoked method
  private static final String RC_RESSERFAILED = "resultSerializationFailed"; // the return value cannot be serialized and returned, and exception has been thrown, or the returned object cannot be deserialized on calling side.
  private static final String RC_SUCCESS = "invokeSucceeded";

  protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
  protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
  private static String SELFID = DOTCOMHELPER.getSelfDeviceID();

  /**
   * Map of wrapper classes for primitives
   */
  private static final Map<Class<?>, Class<?>> primitiveWrapperMap = new HashMap<>();

  static {
    primitiveWrapperMap.put(Boolean.TYPE, Boolean.class);
    primitiveWrapperMap.put(Byte.TYPE, Byte.class);
    primitiveWrapperMap.put(Character.TYPE, Character.class);
    primitiveWrapperMap.put(Short.TYPE, Short.class);
    primitiveWrapperMap.put(Integer.TYPE, Integer.class);
    primitiveWrapperMap.put(Long.TYPE, Long.class);
    primitiveWrapperMap.put(Double.TYPE, Double.class);
    primitiveWrapperMap.put(Float.TYPE, Float.class);
    primitiveWrapperMap.put(Void.TYPE, Void.TYPE);
  }

  private static String getValidCallingDevices(Set<RmiPeerType> peerTypes) {

    StringBuilder res = new StringBuilder();

    for (RmiPeerType type : peerTypes) {
      res.append(RmiPeerType.getInvertedPeerType(type));
    }

    return res.toString();
  }

  private static void fail(HttpServletResponse response, String resultCode, String description) throws IOException {
    response.setHeader(RESULTCODE, resultCode);
    response.getWriter().println(description);
  }


  private static void fail(HttpServletResponse response, String resultCode, Throwable t) throws IOException {
    fail(response, resultCode, HELPER.toString(t));
  }

  /*-----------------------------------------------------------------------*/

  /**
   * Handles an incoming RMISubstitute request: either the phonebook query or the invocation of a call sent by another device.
   *
   * @param request  The /RMISubstitute/... page request.
   * @param response
   */
  public static void invokeHere(HttpServletRequest request, HttpServletResponse response) {
    final boolean callQueryPhonebook = QUERYPHONEBOOKPAGE.equals(request.getRequestURI());

    byte[] data = new byte[(callQueryPhonebook) ? 0 : request.getContentLength()];

    try {
      String callerSignature = request.getHeader(SIGNATURE);
      if (null != callerSignature) {
        // we can only sign the message if we receive a signed message.
        // we have the global RSA private key. so reply with a signed context
        PrivateKey pk = HELPER.getPrivateKey();
        if (pk != null) {
          response.setHeader(SIGNATURE, sign(callerSignature, pk));
        }
      }
      if (callQueryPhonebook) {
        // verify the caller ip address
        if (null == DOTCOMHELPER.checkPeer(request.getRemoteAddr(), "CPBS")) {
          throw new Exception("Checking IP address " + request.getRemoteAddr() + " failed.");
        }

        ByteArrayOutputStream oretBytes = new ByteArrayOutputStream();
        new ObjectOutputStream(oretBytes).writeObject(RmiSubstitutePhoneBook.OWNVERSIONMAP);
        byte[] serialized = oretBytes.toByteArray();
        response.setHeader(RESULTCODE, RC_SUCCESS);
        response.getOutputStream().write(serialized);

        return;
      }
      ServletInputStream is = request.getInputStream();
      for (int count, i = 0; i < data.length; i += count) {
        count = is.read(data, i, data.length - i);
        if (count == -1) {
          throw new IOException("End of stream after " + i + " bytes.");
        }
      }

      CRC32 csum = null;
      if (callerSignature != null) {
        // calculate CRC32 checksum.
        csum = new CRC32();
        csum.update(data, 0, data.length);
      }

      try {
        // verify the caller ip address and signature before anything it sent is deserialized
        Properties callerInfo = DOTCOMHELPER.checkPeer(request.getRemoteAddr(), "CPBS");
        if (null == callerInfo) {
          throw new Exception("Checking IP address " + request.getRemoteAddr() + " failed.");
        } else {
          // load RSA public key of caller device
          PublicKey pk = HELPER.getPublicKey(callerInfo.getProperty("ID"));


          if (pk != null) {
            // validate CRC-32 checksum against signature
            if (callerSignature == null) {
              throw new Exception("Call checksum missing.");
            }
            if (!verify(Long.toString(csum.getValue()), callerSignature, pk)) {
              throw new Exception("Call checksum mismatch.");
            }
          }
        }
      } catch (Throwable t) {
        fail(response, RC_AUTHFAILED, t);
        return;
      }
      Object[] dataArr = (Object[]) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();

      // select valid device types
      String validCallingClients = "CP";
      if (dataArr.length == 2 && (dataArr[1] instanceof RmiExecutable)) {
        validCallingClients = getValidCallingDevices(((RmiExecutable) dataArr[1]).getDevTypesToCall());
      }

      RMIContext context = (RMIContext) dataArr[0];
      context.setRequest(request);

      try {
        // verify the caller ip address against the device types the call allows
        if (null == DOTCOMHELPER.checkPeer(request.getRemoteAddr(), validCallingClients)) {
          throw new Exception("Checking IP address " + request.getRemoteAddr() + " failed.");
        }
      } catch (Throwable t) {
        fail(response, RC_AUTHFAILED, t);
        return;
      }

      // circle detection
      if (!context.addDevID(SELFID)) {
        // a device will be never contacted twice.
        String msg = "Circle detected. Devices: " + HELPER.toString(context.m_lDevices) + "->" + SELFID;
        HELPER.ERRORLOG(msg);
        throw new RMILoopException(context, msg);
      }

      // parse and apply session information received from caller
      String error = HELPER.createSession((dataArr.length == 2 && (dataArr[1] instanceof RmiSubstituteCall)) ? ((RmiSubstituteCall) dataArr[1]) : null, context);
      if (error != null) {
        // session context does not match the caller. we must reject the request since may access to our private information.
        fail(response, RC_AUTHFAILED, "Failed to apply SessionInfo from RMIContext(caller=" + context.getCallerDevice() + "): " + error);
        return;
      }

      ByteArrayOutputStream oretBytes = new ByteArrayOutputStream();
      boolean success = false;
      Serializable ret;
      try {
        if (dataArr.length == 2 && (dataArr[1] instanceof RmiExecutable)) {
          // class generated by generator
          ret = ((RmiExecutable) dataArr[1]).run(context);
        } else if (dataArr.length == 2 && (dataArr[1] instanceof AbstractSingleCall)) {
          ret = ((AbstractSingleCall) dataArr[1]).run(context);
        } else {
          // old style method with reflection.
          String className = request.getHeader(CLASSNAME);
          String method = request.getHeader(METHODNAME);
          ret = invokeMethod(Class.forName(className), method, dataArr);
        }
        success = true;
      } catch (Exception e) {
        if (e instanceof InvocationTargetException) {
          Throwable cause = e.getCause();
          if (null != cause) {
            if (cause instanceof Exception) {
              e = (Exception) cause;
            } else {
              e = new Exception(cause);
            }
          }
        }
        if (!(e instanceof RMIException)) {
          e = new RMIException(e);
        }
        ret = e;
      }
      new ObjectOutputStream(oretBytes).writeObject(ret);
      byte[] result = oretBytes.toByteArray();
      response.setHeader(RESULTCODE, success ? RC_SUCCESS : RC_EXECFAILED);
      response.getOutputStream().write(result);

    } catch (Throwable exception) {
      response.setHeader(RESULTCODE, RC_RESSERFAILED);
      HELPER.defaultCatch(exception);
    }
  }

  /**
   * Actual method invocation with reflection.
   * Try to dynamically find the right class method to invoke, based on arg types.
   * @param classZ
   * @param methodName
   * @param dataArr
   * @return
   */
  private static Serializable invokeMethod(Class<?> classZ, String methodName, Object[] dataArr) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
    Method m = null;
    Class<?>[] classArray = new Class<?>[dataArr.length];
    for (int i = 0; i < dataArr.length; i++) {
      if (dataArr[i] == null) {
        classArray[i] = null;
      } else {
        classArray[i] = dataArr[i].getClass();
        if (classArray[i].isPrimitive()) {
          classArray[i] = primitiveWrapperMap.get(classArray[i]);
        }
      }
    }

    // try to find the method entirely by reflection. so it will match even if return and args are primitives
    for (Method candid : classZ.getMethods()) {
      if (candid.getName().equals(methodName)) {
        // name OK
        Class<?>[] pTypes = candid.getParameterTypes();
        if (pTypes.length == classArray.length) {
          // parameters qty OK
          boolean ok = true;
          // test if all the args are ok...
          for (int i = 0; i < pTypes.length; i++) {
            if (pTypes[i].isPrimitive()) {
              pTypes[i] = primitiveWrapperMap.get(pTypes[i]);
            }
            if (classArray[i] != null
                    && !pTypes[i].isAssignableFrom(classArray[i])) {
              ok = false;
              break;
            }
          }

          if (ok) {
            if (m != null) {
              throw new RuntimeException("Multiple matching methods found for call " + methodName + HELPER.toString(classArray));
            }
            m = candid;

          }
        }
      }

    }

    if (null == m) {
      throw new RuntimeException("No matching method found for call " + methodName + HELPER.toString(classArray));
    }
    return (Serializable) m.invoke(null, dataArr);
  }

  /**
   * Redirects the calling method (taken from the stack trace) to the given device.
   *
   * @param context
   * @param deviceID
   * @param dataArr
   * @return unserialized result
   * @throws RMIException      the client execution has thrown an exception. Will contain exception trace from server device. Wraps thrown InvocationTargetException. If this method throw
   *                           other client-side exceptions, it's wrong.
   */
  private static Serializable redirectCall(RMIContext context, String deviceID, Object[] dataArr) throws SQLException, LocalException, IOException, ClassNotFoundException, RMIException {

    StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
    String methodName = caller.getMethodName();

    Class<?> classZ = Class.forName(caller.getClassName());
    return invokeThere(context, deviceID, classZ, methodName, dataArr);
  }

  /**
   *
   * Use reverse-call from a RmiExecutable class. Very high power to shoot yourself in the foot.
   *
   * @param context current context to be backported to remote.
   * @param deviceID device to invoke on
   * @param classZ java class to reverse-invoke there
   * @param method java method to find and invoke
   * @param args arguments to be passed to call
   * @return unserialized result of method call
   * @throws SQLException remote execution failure, some sql operation has failed
   * @throws LocalException local error while planning remote execution
   * @throws IOException
   * @throws ClassNotFoundException data received from remote could not be deserialized
   * @throws RMIException      the client execution has thrown an exception. Will contain exception trace from server device. Wraps thrown InvocationTargetException. If this method throw
   *                           other client-side exceptions, it's wrong.
   */
  public static Serializable invokeThere(RMIContext context, String deviceID, Class<?> classZ, String method, Object[] args) throws SQLException, LocalException, IOException, ClassNotFoundException, RMIException {

    // check for circles
    if (context.m_lDevices.contains(deviceID)) {
      // do not allow the same device to be used twice. This means that only the servers can call back to client for a rmiexecutable
      String msg = "Circle detected. Class=" + classZ.getName() + ", methodName=" + method + ",devices: " + HELPER.toString(context.m_lDevices) + "->" + deviceID;
      HELPER.ERRORLOG(msg);
      throw new LocalException(msg);
    }

    // THE PAGE NAME!
    String pageName = "/RMISubstitute/" + classZ.getSimpleName() + "/" + method;

    Object[] dataArr = new Object[args.length + 1];
    dataArr[0] = context;
    int i = 1;
    for (Object o : args) {
      dataArr[i++] = o;
    }
    return invokeHttpWebservice(dataArr, pageName, context, deviceID, method, classZ);
  }

  public static Serializable invokeThere(RMIContext context, String deviceID, RmiExecutable call) throws SQLException, LocalException, IOException, ClassNotFoundException, RMIException {

    // check for circles
    if (context.m_lDevices.contains(deviceID)) {
      // do not allow the same device to be used twice. This means that only the servers can call back to client for a rmiexecutable
      String msg = "Circle detected. Class=" + call.getClass().getName() + ", methodName=run, devices: " + HELPER.toString(context.m_lDevices) + "->" + deviceID;
      HELPER.ERRORLOG(msg);
      throw new LocalException(msg);
    }

    // THE PAGE NAME!
    String pageName = "/RMISubstitute/" + call.getClass().getSimpleName();

    Object[] dataArr = new Object[2];
    dataArr[0] = context;
    dataArr[1] = call;

    return invokeHttpWebservice(dataArr, pageName, context, deviceID, "RMI executable run method", null);
  }

  public static <T extends Serializable> T invokeThere(RMIContext context, String deviceID, AbstractSingleCall<T> call) throws LocalException, IOException, ClassNotFoundException, RMIException {
    // check for circles
    if (context.m_lDevices.contains(deviceID)) {
      String msg = "Circle detected. Call=" + call.getCallName() + "devices: " + HELPER.toString(context.m_lDevices) + "->" + deviceID;
      HELPER.ERRORLOG(msg);
      throw new LocalException(msg);
    }

    // check if call is valid for this device.

    RmiSubstituteCall.CallStatus status = call.getStatus(deviceID);
    if (status == RmiSubstituteCall.CallStatus.MISSING) {
      return call.handleMissingCall(context, deviceID);
    }
    if (status == RmiSubstituteCall.CallStatus.DOWNGRADE) {
      return call.callDowngraded(context, deviceID);
    }

    // THE PAGE NAME!
    String pageName = "/RMISubstitute/" + call.getCallName();

    Object[] dataArr = new Object[2];
    dataArr[0] = context;
    dataArr[1] = call;

    return (T) invokeHttpWebservice(dataArr, pageName, context, deviceID, "RMI executable run method", null);
  }

  public static Map<String, Integer> queryPhoneBook(String deviceID) {
    try {

      // THE PAGE NAME!
      String pageName = QUERYPHONEBOOKPAGE;

      IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(DOTCOMHELPER.getUrl(deviceID, pageName));
      ByteArrayOutputStream ret = new ByteArrayOutputStream();
      Properties requestHeaders = new Properties();

      // this is a remote call! if we have a private key, sign the call so even
      // frontend is able to verify integrity of the call.
      writeAndSignArgs(null, null, requestHeaders);
      Properties responseHeaders = new Properties();

      boolean success = cmd.getToStream(ret, null, requestHeaders, responseHeaders);

      if (!success) {
        throw new LocalException("HTTP page " + pageName + " could not be get from " + deviceID);
      }

      verifyResponseSignature(deviceID, requestHeaders, responseHeaders);

      return (Map<String, Integer>) handleResponse(null, deviceID, ret, responseHeaders);
    } catch (Throwable e) {
      HELPER.defaultCatch(e);
    }
    return null;
  }

  private static Serializable invokeHttpWebservice(Object[] dataArr, String pageName, RMIContext context, String deviceID, String methodName, Class<?> classZ) throws IOException, ClassNotFoundException, RMIException, LocalException {
    ByteArrayOutputStream oret = new ByteArrayOutputStream();
    ByteArrayOutputStream retBuffer = new ByteArrayOutputStream();
    Properties requestHeaders = new Properties();

    writeAndSignArgs(dataArr, oret, requestHeaders);
    IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(DOTCOMHELPER.getUrl(deviceID, pageName));

    // METHOD NAME.
    if (classZ != null) {
      String className = classZ.getCanonicalName();
      if (null == className) {
        throw new LocalException("Invalid class to call: " + classZ);
      }

      requestHeaders.setProperty(CLASSNAME, className);
      requestHeaders.setProperty(METHODNAME, methodName);

    }
    requestHeaders.setProperty(CONTEXT, context.toString());

    // PUSH DATA TO OTHER DEVICE
    Properties responseHeaders = new Properties();
    boolean success = cmd.getToStream(retBuffer, oret.toByteArray(), requestHeaders, responseHeaders);

    if (!success) {
      throw new LocalException("HTTP page " + pageName + " could not be get from " + deviceID);
    }

    verifyResponseSignature(deviceID, requestHeaders, responseHeaders);

    return handleResponse(context, deviceID, retBuffer, responseHeaders);
  }

  private static Serializable handleResponse(RMIContext context, String deviceID, ByteArrayOutputStream retBuffer, Properties responseHeaders) throws IOException, ClassNotFoundException, RMIException, LocalException {

    String resultCode = responseHeaders.getProperty(RESULTCODE);

    if (RC_SUCCESS.equals(resultCode)) {
      // success
      return (Serializable) new ObjectInputStream(new ByteArrayInputStream(
              retBuffer.toByteArray())).readObject();

    } else if (RC_EXECFAILED.equals(resultCode)) {
      // EXCEPTION!
      RMIException exception = (RMIException) new ObjectInputStream(new ByteArrayInputStream(retBuffer.toByteArray())).readObject();
      // if remote exception is added at top on an empty context, then trace is to full, callstack include all rmihelper contexts
      // and no rmi call caller context..
      if (context == null || context.m_lDevices.size() == 1) {
        // if context is null, it means the call is on top of the call stack. No there is no position in the trace to show.
        // if device list has one item size, the remote call just added will be on top of the list too. so we do not need to show trace
        // we just add an empty excpetion so that the consumer of the method will know who is calling a method from the app.
        exception.addLocalTrace(new Exception());
      }
      throw exception;

    } else {
      // remote or invalid error.
      String msg = new String(retBuffer.toByteArray()); // using platform default encoding on both sides.

      if (RC_AUTHFAILED.equals(resultCode)) {
        // remote failed to invoke due to validation failure
        HELPER.ERRORLOG("the device \"" + deviceID + "\" refused to execute commands: " + msg);
        throw new LocalException("the device \"" + deviceID + "\" refused to execute commands: " + msg);

      } else if (RC_RESSERFAILED.equals(resultCode)) {
        // remote failed to invoke due to return value serialization failure
        HELPER.ERRORLOG("the device \"" + deviceID + "\" failed to return the result for command: " + msg);

        throw new LocalException("the device \"" + deviceID + "\" failed to return the result for commands: " + msg);

      } else {
        // fatal error in http communication
        throw new LocalException("Invalid result code received: " + resultCode);
      }
    }

  }


  public static Serializable executeOnTop(RMIContext context, Class<?> classZ, String methodname, Object[] params) throws SQLException, LocalException, IOException, ClassNotFoundException, IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, RMIException {
    // this methodCall item must be either executed here or further redirected to parent device
    if (DOTCOMHELPER.getParentDeviceID() != null) {
      return redirectCall(context, DOTCOMHELPER.getParentDeviceID(), new Object[]{classZ, methodname, params});
    }
    return invokeMethod(classZ, methodname, params);
  }

  private static final String QUERYPHONEBOOKPAGE = "/RMISubstitute/QueryPhonebook";

  private static class IMRemoteHttpCommand {
    HttpHelper helper;
    long timeout = 3 * 60 * 1000L;

    public IMRemoteHttpCommand(URL url) {
      //IM_TODO: check if RmiStub should change connection settings on-the-fly
      helper = new HttpHelper();
      helper.url = url;
    }

    private void doCall(byte[] postData, Properties requestHeaders, Properties responseHeaders) {
      helper.postData = postData;
      helper.requestHeaders = requestHeaders;
      helper.responseHeaders = responseHeaders;

      RemoteCommandThread rct = new RemoteCommandThread(helper);
      Thread t = new Thread(rct);
      t.start();
      try {
        while (!helper.finished && helper.elapsed < timeout) {
          Thread.sleep(50);
          helper.elapsed += 50;
        }
      } catch (InterruptedException ie) {
        // do nothing
      }
      if (!helper.finished) {
        try {
          t.interrupt();
        } catch (Throwable e) {
        }
        if (responseHeaders != null) {
          responseHeaders.setProperty("IM_INTERRUPTED", "true");
        }
      }
    }

    public boolean getToStream(OutputStream toStream, byte[] postData, Properties requestHeaders,
                               Properties responseHeaders) {
      helper.outStream = toStream;
      doCall(postData, requestHeaders, responseHeaders);
      return helper.finished && helper.outStream != null; // outStream is reset to null when the request failed; a request that did not finish timed out
    }
  }


  static class RemoteCommandThread implements Runnable {
    HttpHelper helper;

    RemoteCommandThread(HttpHelper helper) {
      this.helper = helper;
    }

    /**
     * Obtains a HTTP connection, taking into account redirects.
     *
     * @throws IOException at failed IO access, invalid hostname, too many redirects
     */
    private URLConnection openConnection(URL url, byte[] postData, Properties requestHeaders) throws IOException {

      int redirectCount = 0;
      URL currentUrl = url;
      HttpURLConnection urlConn = null;
      while (redirectCount < 10) {
        urlConn = (HttpURLConnection) currentUrl.openConnection();
        if (requestHeaders != null) {
          Enumeration enm = requestHeaders.propertyNames();
          while (enm.hasMoreElements()) {
            final String name = (String) enm.nextElement();
            urlConn.setRequestProperty(name, requestHeaders.getProperty(name));
          }

        }
        int responseCode = 0;
        String redirectUrl = null;
        try {
          if (postData != null) {
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            OutputStream os = urlConn.getOutputStream();
            os.write(postData);
            os.close();
          }
          responseCode = urlConn.getResponseCode();
          redirectUrl = urlConn.getHeaderField("Location");
        } catch (HttpRetryException e) {
          responseCode = e.responseCode();
          redirectUrl = e.getLocation();
        }

        // check if we are receiving the redirect code (3xx)
        if (responseCode / 100 == 3 && redirectUrl != null) {
          urlConn.disconnect();
          // possibility to redirect to another address
          if (redirectUrl.startsWith("http://")
                  || redirectUrl.startsWith("https://")) {
            currentUrl = new URL(redirectUrl);
          } else {
            // allow relative links
            currentUrl = new URL(currentUrl, redirectUrl);
          }
          redirectCount++;
        } else {
          break;
        }

      }

      if (redirectCount >= 10) {
        throw new ProtocolException("Server redirected too many times (" + redirectCount + ")");
      }
      return urlConn;
    }

    public void run() {
      HttpURLConnection urlConn = null;
      try {
        urlConn = (HttpURLConnection) openConnection(helper.url, helper.postData, helper.requestHeaders);
        helper.elapsed = 0;
        if (helper.responseHeaders != null) {
          try {
            helper.responseHeaders.setProperty("HTTP_RESPONSE_CODE",
                    String.valueOf(urlConn.getResponseCode()));
            helper.responseHeaders.setProperty("HTTP_RESPONSE_MESSAGE",
                    String.valueOf(urlConn.getResponseMessage()));
          } catch (Throwable t) {
          }
          String sKey = null;
          for (int i = 1; null != (sKey = urlConn.getHeaderFieldKey(i)); i++) {
            String sVal = urlConn.getHeaderField(i);
            if (sVal != null) {
              helper.responseHeaders.setProperty(sKey, sVal);
            }
          }
        }
        final int rc = urlConn.getResponseCode();
        if (rc != 200) {
          HELPER.ERRORLOG("IMRemoteHttpCommand", "HTTP request returned " + rc + " response code for " + helper.url);
        }
        InputStream is = urlConn.getInputStream();
        byte[] b = new byte[1024];
        int lidas = 0;
        while ((lidas = is.read(b)) > 0) {
          helper.elapsed = 0;
          if (helper.outStream == null) {
            if (helper.response == null) {
              helper.response = "";
            }
            // always use ISO-8859-1: it's not detectable, so at front end it should be interpreted forcing it to load as iso.
            helper.response += new String(b, 0, lidas, "ISO-8859-1");
          } else {
            helper.outStream.write(b, 0, lidas);
          }
        }
        is.close();
        if (helper.outStream != null) {
          helper.outStream.close();
        }
        urlConn.disconnect();
      } catch (Throwable e) {
        if (urlConn != null) {
          urlConn.disconnect();
        }
        helper.response = null;
        try {
          HELPER.ERRORLOG("IMRemoteHttpCommand", "An exception has been caught while requesting " + helper.url + ": " + HELPER.toString(e));
        } catch (Throwable t) {
        }
        if (helper.outStream != null) {
          try {
            helper.outStream.close();
          } catch (IOException ee) {
            // do nothing
          }
          helper.outStream = null;
        }
      }
      helper.finished = true;
    }

  }

  private static class HttpHelper {
    public URL url = null;
    public byte[] postData = null;
    public java.util.Properties requestHeaders = null;
    public java.util.Properties responseHeaders = null;
    public String response = null;
    public OutputStream outStream = null;
    public volatile boolean finished = false;
    public volatile long elapsed = 0;
  }

  /**
   * Sign data with given private key. Key must be generated with RSA algorithm, and signature algorithm is SHA256 with RSA.
   * Data is UTF-8 encoded before signing. Data is base64 encoded before returning.
   *
   * @param payload String data to sign
   * @param pk      PrivateKey to use for signing
   * @return signed data
   * @throws Exception if something goes wrong
   */
  public static String sign(String payload, PrivateKey pk) throws Exception {
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(pk);
    signature.update(payload.getBytes("UTF-8"));
    byte[] digest = signature.sign();
    return HELPER.base64EncodeToString(digest).replaceAll("\n", "");
  }

  /**
   * Check signature for correctness against public key.
   *
   * @param payload   data to verify
   * @param signature base64 encoded signature to check.
   * @param pk        PublicKey to verify against.
   * @return true if signature checks out.
   * @throws Exception if something else goes wrong
   */
  public static boolean verify(String payload, String signature, PublicKey pk) throws Exception {
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initVerify(pk);
    sig.update(payload.getBytes("UTF-8"));
    return sig.verify(HELPER.parseBase64Binary(signature));
  }

  private static final String SIGNATURE = "Signature";

  private static void verifyResponseSignature(String deviceID, Properties requestHeaders, Properties responseHeaders) throws LocalException {
    if (!requestHeaders.containsKey(SIGNATURE)) {
      // if we did not sign the call, we do not need to verify anything.
      return;
    }
    String callerSig = requestHeaders.getProperty(SIGNATURE);

    PublicKey pk = HELPER.getPublicKey(deviceID);
    if (pk == null) {
      return;
    }
    if (!responseHeaders.containsKey(SIGNATURE)) {
      throw new LocalException("Signature not returned.");
    }
    String responseSignature = responseHeaders.getProperty(SIGNATURE);
    try {
      if (!verify(callerSig, responseSignature, pk)) {
        throw new LocalException("Returned signature mismatch.");
      }
    } catch (Exception e) {
      HELPER.defaultCatch(e);
      throw new LocalException("Failed to decrypt returned signature.");
    }
  }

  private static void writeAndSignArgs(Object[] dataArr, ByteArrayOutputStream oret, Properties requestHeaders) throws IOException {
    PrivateKey pk = HELPER.getPrivateKey();

    if (pk == null) {
      if (dataArr != null)
        new ObjectOutputStream(oret).writeObject(dataArr);
      return;
    }

    long dataSig = System.currentTimeMillis();

    // if we have a private key, sign.
    if (dataArr != null) {
      // serialize while calculating the CRC-32 checksum
      CRC32 checksum = new CRC32();
      new ObjectOutputStream(new CheckedOutputStream(oret, checksum)).writeObject(dataArr);
      dataSig = checksum.getValue();
    }

    try {
      // sign the CRC-32 checksum (or the timestamp when there is no data)
      requestHeaders.setProperty(SIGNATURE, sign(Long.toString(dataSig), pk));
    } catch (Exception e) {
      HELPER.defaultCatch(e);
    }
  }

}
