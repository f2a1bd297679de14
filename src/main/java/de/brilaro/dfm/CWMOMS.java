/*
 * Defines a module with the fixed ID and the given dependencies that keeps the context it was
 * built with; its create and destroy hooks do nothing.
 */
package de.brilaro.dfm;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;

public class CWMOMS extends CWModule
{

	/**
	 * Identifier passed to the base class; it equals this class's fully qualified name.
	 */
	public static final String ID = "de.brilaro.dfm.CWMOMS";
	private Context mContext;

	public CWMOMS(Context context, ModuleDependency... moduleDeps)
	{
		super(ID,  moduleDeps);
		mContext = context;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException
	{

	}

	@Override
	protected void cwModuleDestroy(CWModuleManager moduleManager)
	{

	}
}
