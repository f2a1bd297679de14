/*
 * Models a named ruleset of backgrounds, borders, cliparts, passepartouts, texts and corner sets
 * parsed from XML. processReferences resolves name references in its parts against the whole
 * style, and join builds a new merged ruleset from two, where the argument overrides single-valued
 * parts. The gather methods return empty arrays when a part is absent rather than null.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "ruleset")
public class Ruleset implements CustomUnmarshalling{
    Backgrounds mBackgrounds;
    Borders[] mBorders;
    Cliparts mCliparts;
    Passepartouts mPassepartouts;
    /**
     * Null when the XML has no texts element; gatherRequiredFonts then returns an empty array.
     */
    @Nullable
    Texts mTexts;
    String mName;
    /**
     * After unmarshal this is never null (empty when absent), which the count and index getters
     * rely on; a fresh Ruleset leaves it null until a setter runs.
     */
    CornerSets[] mCornerSets;
    
    /**
     * Borders start empty here, but unmarshal sets them to null when the XML has none, so callers
     * can see either.
     */
    public Ruleset() {
    	mBorders=new Borders[0];
	}
    public String[] gatherRequiredFonts(){
    	if(mTexts!=null) {
    		return mTexts.gatherRequiredFonts();
    	} else {
    		return new String[0];
    	}
    }
    public String[] gatherRequiredCliparts(){
    	if(mCliparts==null) {
    		return new String[0];
    	} else {
    		return mCliparts.gatherRequiredCliparts();
    	}
    }
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	public Backgrounds getBackgrounds() {
		return mBackgrounds;
	}
	public void setBackgrounds(Backgrounds backgrounds) {
		this.mBackgrounds = backgrounds;
	}
	public Borders[] getBorders() {
		return mBorders;
	}
	public void setBorders(Borders[] borders) {
		this.mBorders = borders;
	}
	public void setBorders(Collection<Borders> borders) {
		mBorders=borders.toArray(new Borders[borders.size()]);
	}
	public Cliparts getCliparts() {
		return mCliparts;
	}
	public void setCliparts(Cliparts cliparts) {
		this.mCliparts = cliparts;
	}
	public Passepartouts getPassepartouts() {
		return mPassepartouts;
	}
	public void setPassepartouts(Passepartouts passepartouts) {
		this.mPassepartouts = passepartouts;
	}
	public Texts getTexts() {
		return mTexts;
	}
	public void setTexts(Texts texts) {
		this.mTexts = texts;
	}
	public int getCornerSetsCount() {
		return mCornerSets.length;
	}
	public CornerSets getCornerSet(int index) {
		return mCornerSets[index];
	}
	public CornerSets[] getCornerSets(){
		return mCornerSets;
	}
	public void setCornerSets(CornerSets[] cornerSets) {
		this.mCornerSets = cornerSets;
	}
	public void setCornerSets(Collection<CornerSets> cornerSets) {
		setCornerSets(cornerSets.toArray(new CornerSets[cornerSets.size()]));
	}
	
	
	
	/**
	 * Returns a shallow copy of first when it is non-null, else a copy of second, else null; the
	 * copy keeps the result from sharing the source array.
	 */
	static <T> T[] firstOrSecond(T[] first, T[] second) {
		
		if (first == null) {
			return (second != null) ? Arrays.copyOf(second, second.length) : null;
		} else if (first != null) {
			return Arrays.copyOf(first, first.length);
		} else {
			return null;
		}
	}
	
	/**
	 * Non-array variant: returns first unless it is null, without copying.
	 */
	static <T> T firstOrSecond(T first, T second) {
		return first == null ? second : first;
	}
	
	/**
	 * Builds a new ruleset where this is the base and the argument overrides. The name joins both,
	 * e.g. "base" and "season" give "base+season". Backgrounds, cliparts and passepartouts come
	 * from the argument when it has them, else from this, hence the argument is passed first to
	 * firstOrSecond. Neither input is modified.
	 */
	public Ruleset join(Ruleset ruleset) throws UnmarshallingException {
		Ruleset result = new Ruleset();
		
		result.setName(getName()+"+"+ruleset.getName());
		
		result.setBackgrounds(firstOrSecond(ruleset.getBackgrounds(), getBackgrounds()));
		// Borders are passed to Utils.joinCollections2 only when both sides have them; otherwise
		// the one present array is copied, or null when neither has any.
		if (getBorders() != null && ruleset.getBorders() != null) {
			result.setBorders(Utils.joinCollections2(Arrays.asList(getBorders()), Arrays.asList(ruleset.getBorders())));
		} else {
			result.setBorders(firstOrSecond(getBorders(), ruleset.getBorders()));
		}
		result.setCliparts(firstOrSecond(ruleset.getCliparts(), getCliparts()));
		result.setPassepartouts(firstOrSecond(ruleset.getPassepartouts(), getPassepartouts()));
		// Texts are merged through Texts.join with this side as receiver; when this side has none,
		// the argument's texts (possibly null) are used as they are.
		if (getTexts()!=null) {
			result.setTexts(getTexts().join(ruleset.getTexts()));
		} else {
			result.setTexts(ruleset.getTexts());
		}
		// Corner sets are always combined; Arrays.asList throws NullPointerException if either
		// side's array is null, which unmarshal never leaves but a fresh Ruleset does.
		result.setCornerSets(Utils.joinCollections2(Arrays.asList(getCornerSets()), Arrays.asList(ruleset.getCornerSets())));
		
		return result;
	}

	@Override
    public void unmarshal(Element t) throws UnmarshallingException {
        try {
            XML obj=new XMLUnmarshaller().unmarshal(t,XML.class);
            // A missing or empty name attribute fails as MissingRequiredAttributeException wrapped
            // below; a whitespace-only name passes and trims to "".
            if(obj.name==null || obj.name.isEmpty()){
            	throw new MissingRequiredAttributeException("name");//TODO this is uneffective in case of finding the missing Attribute after an unnecessary XML-Parsing
            }else{
            	mName=obj.name.trim();
            }
            mBackgrounds=obj.backgrounds;
            // A missing or empty borders list leaves mBorders null, not an empty array.
            if(obj.borders!=null && obj.borders.size()>0){
            	mBorders=obj.borders.toArray(new Borders[obj.borders.size()]);
            }else{
                mBorders=null;
            }
			
			mCliparts=obj.cliparts;
            
            mPassepartouts=obj.passepartouts;
			
			mTexts=obj.texts;
			
			// Unlike borders, missing corner sets become an empty array.
			if(obj.cornersets!=null){
				mCornerSets=obj.cornersets.toArray(new CornerSets[obj.cornersets.size()]);
			}else{
				mCornerSets=new CornerSets[0];
			}
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
        
    }
	/**
	 * Resolves references only in backgrounds, cliparts, each borders entry and passepartouts;
	 * texts and corner sets are left alone. Absent parts are skipped, and the first unresolved
	 * reference stops processing and propagates.
	 */
	public void processReferences(DesignStyleV2 style) throws InvalidReferenceException {
		if(mBackgrounds!=null) {
			mBackgrounds.processReferences(style);
		}
		if(mCliparts!=null) {
			mCliparts.processReferences(style);
		}
		if(mBorders!=null){
			for(Borders borders : mBorders){
				borders.processReferences(style);
			}
		}
		if(mPassepartouts!=null) {
			mPassepartouts.processReferences(style);
		}
	}
	
    /**
     * Binding read by XMLUnmarshaller; unmarshal copies and checks its values into the fields
     * above.
     */
    @Root(name="__ruleset")
    public static class XML {
        @Attribute
        String name;
        @de.brilaro.xml.serializer.reflection.Element
        Backgrounds backgrounds;
        @ElementList(entry="borders")
        List<Borders> borders;
        @de.brilaro.xml.serializer.reflection.Element
        Cliparts cliparts;
        @de.brilaro.xml.serializer.reflection.Element
        Passepartouts passepartouts;
        @de.brilaro.xml.serializer.reflection.Element
        Texts texts;
        @ElementList(entry="cornersets")
        List<CornerSets> cornersets;
    }
}
