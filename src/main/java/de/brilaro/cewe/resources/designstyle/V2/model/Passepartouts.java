/*
 * Holds a ruleset's passepartout design elements as an array. The array comes either from child
 * "passepartout" elements or, when the inherited apply mode is BY_NAME, from resolving stored
 * names against the whole style. unmarshal runs the IterableList parsing first, so the apply mode
 * and name references exist before processReferences runs.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name = "passepartouts")
public class Passepartouts extends IterableList{
    /**
     * Never null: the constructor and every unmarshal path assign at least an empty array;
     * processReferences may replace it.
     */
    DesignElement[] mPassepartouts;
    
    public Passepartouts() {
    	mPassepartouts = new DesignElement[0];
    }
	
	public DesignElement[] getPassepartout() {
		return mPassepartouts;
	}
	public int getPassepartoutsCount() {
		return mPassepartouts.length;
	}
	/**
	 * Rejects indexes outside 0..length-1 with IllegalArgumentException instead of an array index
	 * exception.
	 */
	public DesignElement getPassepartout(int i) {
		if(i < 0 || i >= mPassepartouts.length) {
			throw new IllegalArgumentException("index out of range");
		}
		return mPassepartouts[i];
	}
    @Override
    public void unmarshal(Element t) throws UnmarshallingException {
    	// The inherited parsing runs first; getApply and mNameReferences used in processReferences
    	// come from that state.
    	super.unmarshal(t);
        try {
			List<DesignElement> tempList= unmarshallList(new XMLUnmarshaller(),t,"passepartout",DesignElement.class);
			if(tempList!=null) {
				// A null list from unmarshallList becomes an empty array, keeping the count and
				// lookup methods free of null checks.
				mPassepartouts = tempList.toArray(new DesignElement[tempList.size()]);
			} else {
				mPassepartouts = new DesignElement[0];
			}
		} catch (Exception e) {
			throw new UnmarshallingException(e);
		}
    }
	public DesignElement findPassepartout(String passepartoutName) {
		if(mPassepartouts!=null) {
			for(DesignElement passepartout : mPassepartouts) {
				// The first element whose name matches wins when names repeat; a null
				// passepartoutName throws NullPointerException.
				if(passepartoutName.equals(passepartout.getName())) {
					return passepartout;
				}
			}
		}
		return null;
	}
	@Override
	public void processReferences(DesignStyleV2 style) throws InvalidReferenceException {
		// Only BY_NAME replaces the array; other apply modes keep the parsed elements. Every name
		// must resolve or the whole call fails with nothing replaced. Order follows the names, so
		// refs [a, b] give [element a, element b].
		if(getApply()==ApplyEnum.BY_NAME) {
			ArrayList<DesignElement> refList=new ArrayList<DesignElement>();
			for(String ref : mNameReferences) {
				DesignElement el=style.findPassepartout(ref);
				if(el==null) {
					throw new InvalidReferenceException("passepartout "+ref);
				} else {
					refList.add(el);
				}
			}
			mPassepartouts=refList.toArray(new DesignElement[refList.size()]);
		}
	}
   @Root(name="__passepartouts")
    public static class XML {
    }
}
