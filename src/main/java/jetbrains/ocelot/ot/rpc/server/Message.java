/*
 * Holds one RPC call decoded from a JSON array: the call id plus four consecutive elements giving
 * service name, method name, declared parameter count and all parameters as one serialized string.
 * Instances are immutable, and the private constructor is reached only through the public one.
 */
package jetbrains.ocelot.ot.rpc.server;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.rpc.CallId;

/**
 * A single RPC call read from a JSON array: service name, method name, parameters count and serialized parameters,
 * starting at the given index.
 */
public class Message {
  private final CallId myId;
  private final String myServiceName;
  private final String myMethodName;
  private final int myParametersLength;
  private final String myParameters;

  private Message(CallId id, String serviceName, String methodName, int parametersLength, String parameters) {
    myId = id;
    myServiceName = serviceName;
    myMethodName = methodName;
    myParametersLength = parametersLength;
    myParameters = parameters;
  }

  public Message(JsonArray json, int callDataStartIndex) {
    // The id is read from the whole array regardless of the start index; with start index 2,
    // elements 2 to 5 hold service, method, count and parameters.
    this(CallId.readFrom(json), json.getString(callDataStartIndex), json.getString(callDataStartIndex + 1), json.getInt(callDataStartIndex + 2), json.getString(callDataStartIndex + 3));
  }

  @Override
  public String toString() {
    return "[id=" + myId + ", service=" + myServiceName + ", method=" + myMethodName + ", " + "paramsLength=" + myParametersLength + ", params=" + myParameters + "]";
  }

  public CallId getId() {
    return myId;
  }

  public String getServiceName() {
    return myServiceName;
  }

  public String getMethodName() {
    return myMethodName;
  }

  int getParametersLength() {
    return myParametersLength;
  }

  public String getParameters() {
    return myParameters;
  }
}
