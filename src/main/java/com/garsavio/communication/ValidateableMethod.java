/*
 * Base for RPC method handlers: it names the handler and checks call parameters against a contract
 * of expected classes that subclasses set.
 */
package com.garsavio.communication;

import java.util.ArrayList;
import java.util.List;

public abstract class ValidateableMethod 
{
    private String name;
    private ParameterContract contract;
	
	public ValidateableMethod()
	{
        contract = new ParameterContract();
        // Removes every "Method" in the simple class name; for example, EnsureVisibleMethod gives
        // EnsureVisible.
        name = this.getClass().getSimpleName().replace("Method", "");
	}

    protected void Validate(List<Object> parameters)
    {
    	contract.Validate(parameters);
    }
    
    protected void Contract(Class...classes)
    {
    	// Each call replaces the whole contract, with classes added in parameter order.
    	contract = new ParameterContract();
    	for (Class c : classes)
		{
    		contract.AddContract(c);
		}
    }

    public String GetName()
    {
        return name;
    }
    
	protected Object GetParamOrDefault(ArrayList<Object> list, int index, Object defValue)
	{
		// A null stored at the index is returned as is; only an index past the end gives the
		// default.
		if(list.size() > index)
			return list.get(index);
		return defValue;
	}
	
	public boolean IsOneWay()
	{
		return false;
	}
}
