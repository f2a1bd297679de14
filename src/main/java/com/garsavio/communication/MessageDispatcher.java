/*
 * Keeps handlers in a map keyed by lowercase name, so lookups ignore case and registering a name
 * again in another case replaces the earlier handler. Dispatch returns serialized XML-RPC text or
 * null: a handler's result as a response carrying the request's messageId, a fault with code 1 if
 * it throws, and null for one-way handlers or a request that is not a call.
 */
package com.garsavio.communication;

import com.garsavio.core.RpcMethod;
import com.garsavio.rpc.RpcFaults;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards incoming RPC calls to the associated methods and returns the result
 */
public class MessageDispatcher
{

	 private Map rpcMethods = new HashMap();
	 
	 // Take a given method name and return the associated RPC method instance.
	  private RpcMethod getRpcMethodByName(String methodName){
			if (this.rpcMethods.containsKey(methodName.toLowerCase())){
				return (RpcMethod) rpcMethods.get(methodName.toLowerCase());
			}
			return null;
		}


	  public String Dispatch(RpcMessage request) throws IOException
	  {
	    return Dispatch(request, false);
	  }

	  public String Dispatch(RpcMessage request, boolean oneWay) throws IOException {
	    if ((request instanceof RpcMethodCall)) {
	      RpcMethodCall call = (RpcMethodCall)request;
	      String methodName = call.methodName;
	      RpcMethod m = getRpcMethodByName(methodName);

	      if (m == null) {
	        String errorMessage = "Unknown Method: " + methodName;
	        ErrorLog.logError(errorMessage);

	        // The oneWay flag only matters here; for known methods the handler's own IsOneWay
	        // decides.
	        if (oneWay) {
	          return null;
	        }
	        // An unknown method gets an ordinary response holding the error text, not a fault, and
	        // its messageId stays 0.
	        RpcMethodResponse response = RpcMethodResponse.ofResult(errorMessage);

	        return response.serialize();
	      }
	      try
	      {
	        Object result = m.Call(request.params);
	        if (!m.IsOneWay()) {
	          RpcMethodResponse r = RpcMethodResponse.ofResult(result);
	          r.messageId = request.messageId;
	          String serializedResult = r.serialize();

	          return serializedResult;
	        }

	        return null;
	      }
	      catch (Exception e) {
	        ErrorLog.logException(String.format("MethodCall %s encountered an error.", new Object[] { call.methodName }), e);
	        return RpcFaults.createFault(request.messageId, 1, e.getMessage());
	      }
	    }
	   
	    ErrorLog.logError("Expected RpcMethodCall but received RpcMethodResponce.");
	    return null;
	  }

	  public void RegisterRpcMethod(RpcMethod handler) {
	    this.rpcMethods.put(handler.GetName().toLowerCase(), handler);
	  }

}
