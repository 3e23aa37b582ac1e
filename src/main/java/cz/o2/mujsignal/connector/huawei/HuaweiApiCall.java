package cz.o2.mujsignal.connector.huawei;

import cz.o2.mujsignal.connector.huawei.v1.HuaweiAPIv1Client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One named action with its outcome; call() fills either Result or Error.
 */
public final class HuaweiApiCall {
	
	public final String Action;
	public Object Result;
	public Throwable Error;
	
	public HuaweiApiCall(String action) {
		Action = action;
	}
	
	public void call(HuaweiApiClient client) {
		// Looks up the named action on the client by reflection
		try {
			// The method is looked up on HuaweiAPIv1Client, so the client passed in must be that
			// class and the action must take no arguments.
			Method m = HuaweiAPIv1Client.class.getMethod(Action);
			Result = m.invoke(client);
		} catch (InvocationTargetException e) {
			// An exception thrown inside the action is reported as itself.
			Error = e.getCause();
		} catch (IllegalAccessException|NoSuchMethodException e) {
			Error = new NoSuchActionException();
		} catch (Exception e) {
			Error = e;
		}
	}
	
	public class NoSuchActionException extends NoSuchMethodException {}
}
