/*
 * Models one text style parsed from a "text" element: attribute strings land in the XML binding,
 * then unmarshal(XML) converts them to typed fields, filling defaults for absent ones. The raw
 * binding is kept so join can merge two texts attribute by attribute and parse the result again.
 * join only merges texts of the same type and returns null otherwise.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "text")
public class Text implements CustomUnmarshalling, JoinableElement<Text> {
    @Nullable
	FontStyle mFontStyle;
    boolean mGsel;
    @Nullable
    TextDecoration mTextDecoration;
    AlignmentVerticalEnum mAlignmentVertical;
    AlignmentHorizontalEnum mAlignmentHorizontal;
    Color mOutlineColor;
    float mOutlineWidth;
    float mPaddingHorizontal;
    float mPaddingVertical;
    Color mFontColor;
    String mFont;
    float mFontSizeDp;
    String mType;
    Color mBackgroundColor;
    FontWeight mFontWeight;
	/**
	 * Raw attribute strings last parsed; join reads it from both sides, so a Text built only
	 * through setters has null here.
	 */
	XML mXml;
	

    @Root(name="__text")
    public static class XML {
        @Attribute
        String type;
        @Attribute
        String font;
        @Attribute
        String fontStyle;
        @Attribute
        String textDecoration;
        @Attribute
        String fontSize;
        @Attribute
        String fontWeight;
        @Attribute
        String fontColor;
        @Attribute
        String alignmentHorizontal;
        @Attribute
        String alignmentVertical;
        @Attribute
        String paddingHorizontal;
        @Attribute
        String paddingVertical;
        @Attribute
        String outlineWidth;
        @Attribute
        String outlineColor;
        @Attribute
        String gsel;
        @Attribute
        String backgroundColor;
        
        /**
         * Mixes one attribute into the hash: XOR with the value's hash times a multiplier, with
         * 61166 used in place of a null value's hash.
         */
        protected int hashAdd(int hashcode, Object obj, int add){
        	return hashcode^(((obj!=null)?obj.hashCode():61166)*add);
        }
        
        @Override
        public int hashCode(){
        	int code=2023;
        	code=hashAdd(code,type,11);
        	code=hashAdd(code,font,13);
        	code=hashAdd(code,fontSize,17);
        	code=hashAdd(code,fontWeight,19);
        	code=hashAdd(code,fontColor,23);
        	code=hashAdd(code,alignmentHorizontal,27);
        	code=hashAdd(code,alignmentVertical,31);
        	code=hashAdd(code,paddingHorizontal,37);
        	code=hashAdd(code,paddingVertical,41);
        	code=hashAdd(code,outlineWidth,43);
        	code=hashAdd(code,outlineColor,47);
        	code=hashAdd(code,gsel,53);
        	code=hashAdd(code,backgroundColor,59);
        	code=hashAdd(code,fontStyle,61);
        	code=hashAdd(code,textDecoration,67);
        	return code;
        }
    }
    
	public String getType() {
		return mType;
	}
	public void setType(String type) {
		this.mType = type;
	}
	public String getFont() {
		return mFont;
	}
	public void setFont(String font) {
		this.mFont = font;
	}
	public float getFontSizeDp() {
		return mFontSizeDp;
	}
	public void setFontSizeDp(float fontSizeDp) {
		this.mFontSizeDp = fontSizeDp;
	}
	public Color getFontColor() {
		return mFontColor;
	}
	public void setFontColor(Color fontColor) {
		this.mFontColor = fontColor;
	}
	public FontWeight getFontWeight() {
		return mFontWeight;
	}
	public void setFontWeight(FontWeight fontWeight) {
		this.mFontWeight = fontWeight;
	}
	public AlignmentHorizontalEnum getAlignmentHorizontal() {
		return mAlignmentHorizontal;
	}
	public void setAlignmentHorizontal(AlignmentHorizontalEnum alignmentHorizontal) {
		this.mAlignmentHorizontal = alignmentHorizontal;
	}
	public AlignmentVerticalEnum getAlignmentVertical() {
		return mAlignmentVertical;
	}
	public void setAlignmentVertical(AlignmentVerticalEnum alignmentVertical) {
		this.mAlignmentVertical = alignmentVertical;
	}
	public float getPaddingHorizontal() {
		return mPaddingHorizontal;
	}
	public float getPaddingVertical() {
		return mPaddingVertical;
	}
	public float getOutlineWidth() {
		return mOutlineWidth;
	}
	/**
	 * These setters take int, so values set through them are whole numbers, like those produced by
	 * PositiveLength.
	 */
	public void setPaddingHorizontal(int paddingHorizontal) {
		this.mPaddingHorizontal = paddingHorizontal;
	}
	public void setPaddingVertical(int paddingVertical) {
		this.mPaddingVertical = paddingVertical;
	}
	public void setOutlineWidth(int outlineWidth) {
		this.mOutlineWidth = outlineWidth;
	}
	public Color getOutlineColor() {
		return mOutlineColor;
	}
	public void setOutlineColor(Color outlineColor) {
		this.mOutlineColor = outlineColor;
	}
	public boolean isGsel() {
		return mGsel;
	}
	public void setGsel(boolean gsel) {
		this.mGsel = gsel;
	}
	public Color getBackgroundColor() {
		return mBackgroundColor;
	}
	public void setBackgroundColor(Color backGroundColor) {
		this.mBackgroundColor = backGroundColor;
	}
	public FontStyle getFontStyle() {
		return mFontStyle;
	}
	public void setFontStyle(FontStyle fontStyle) {
		this.mFontStyle = fontStyle;
	}
	public TextDecoration getTextDecoration() {
		return mTextDecoration;
	}
	public void setTextDecoration(TextDecoration textDecoration) {
		this.mTextDecoration = textDecoration;
	}
	
	
	public XML getXml() {
		return mXml;
	}

	/**
	 * The second value wins unless it is null, letting the update override only attributes it
	 * actually sets.
	 */
	private static <T> T secondOrFirst(T first, T second) {
		return second == null ? first : second;
	}

	@Override
	public Text join(Text o) throws UnmarshallingException {
		// Texts of different types do not merge and give null; a null type on this side throws
		// NullPointerException.
		if(!getType().equals(o.getType())) {
			return null;
		}
		XML other=getXml();
		XML update=o.getXml();
		XML combined=new XML();
		// For each attribute of the binding, the argument's string is used when set, else this
		// one's; e.g. this font "A" size "12" joined with font null size "14" gives font "A" size
		// "14". Both sides need a non-null mXml, otherwise field.get throws NullPointerException,
		// which is not caught.
		for(Field field : XML.class.getDeclaredFields()){
			try {
				field.set(combined, secondOrFirst(field.get(other), field.get(update)));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		Text joined=new Text();
		// The merged strings are parsed afresh, so defaults and validation apply exactly as for
		// XML input, and parse failures surface as UnmarshallingException.
		joined.unmarshal(combined);
		return joined;
	}
	/**
	 * type and font are required: a null value makes trim throw, which is wrapped as
	 * UnmarshallingException.
	 */
	protected void unmarshal(XML xml) throws UnmarshallingException {
		try {
			mXml=xml;
            mType=xml.type.trim();
			mFont=xml.font.trim();
			
			// Each absent attribute falls back to the default passed here, e.g. a font size of 18
			// and NORMAL weight.
			mFontSizeDp=FontSize.parseFontSizeDp(xml.fontSize,18f);//TODO correct defaultValues
			mFontWeight=FontWeight.fromXML(xml.fontWeight,FontWeight.NORMAL);//TODO correct defaultValues
			mFontColor=Color.fromXML(xml.fontColor,"#000000"); 
			mAlignmentHorizontal=AlignmentHorizontalEnum.fromXML(xml.alignmentHorizontal,AlignmentHorizontalEnum.LEFT);//TODO correct defaultValues
			mAlignmentVertical=AlignmentVerticalEnum.fromXML(xml.alignmentVertical,AlignmentVerticalEnum.TOP);//TODO correct defaultValues
			// Paddings and outline width default to 1; given values are truncated to whole numbers
			// and negatives are rejected.
			mPaddingHorizontal=PositiveLength.fromXML(xml.paddingHorizontal,1);//TODO correct defaultValues
			mPaddingVertical=PositiveLength.fromXML(xml.paddingVertical,1);//TODO correct defaultValues
			mOutlineWidth=PositiveLength.fromXML(xml.outlineWidth,1);//TODO correct defaultValues
			mOutlineColor=Color.fromXML(xml.outlineColor,"#ffffff,0");//TODO correct defaultValues
			mGsel=XMLBoolean.parseBoolean(xml.gsel,false);
			mBackgroundColor=Color.fromXML(xml.backgroundColor,"#ffffff,0");//TODO correct defaultValues
		
			// Font style and text decoration get null as their default, matching their @Nullable
			// fields.
			mFontStyle	= FontStyle.fromXML(xml.fontStyle,null);
			mTextDecoration = TextDecoration.fromXML(xml.textDecoration, null);
		}catch(Exception e){
			throw new UnmarshallingException(e);
		}
	}
    @Override
    public void unmarshal(Element t) throws UnmarshallingException {
        try {
        	// The binding is stored before parsing, and unmarshal(XML) stores it again.
        	mXml = new XMLUnmarshaller().unmarshal(t, XML.class);
            unmarshal(mXml);
        } catch (UnmarshallingException e) {
            throw e;
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
        
    }
}
