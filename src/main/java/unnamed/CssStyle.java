/*
 * Turns CSS-like text into margin, padding, size, color, alignment, font and border settings for
 * rendering. loadStylesheet fetches a stylesheet over HTTP, and parseClassBlocks splits a style
 * string. Both produce a Hashtable from selector to a Vector of "name:value" strings. Such a
 * Vector goes to the constructor or to parse, which fills the fields. A reference style can supply
 * color and font size before parse runs, so explicit entries win. replace and readLine are the
 * text helpers these parsers rely on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class CssStyle
{
	private int marginTop;
	private int marginBottom;
	private int marginLeft;
	private int marginRight;
	private int width;
	private int height;
	/**
	 * Colors are kept as ints. Values from parseColor have a zero top byte (e.g. "ff0000" gives
	 * 0xff0000), while reset uses 0xffffffff.
	 */
	private int backgroundColor;
	private int color;
	private int paddingTop;
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;
	private int textAlign;
	private int fontSize;
	/**
	 * Bit set built up by the font-weight and font-style branches of parse.
	 */
	private int fontStyle = 0;
	private String backgroundImage;
	/**
	 * 1 when the border is dotted, 0 otherwise.
	 */
	private int borderDotted;
	private int borderWidth = 0;
	private int borderColor;

	/**
	 * Set to true only when parse meets a recognised font-size keyword, italic font-style or bold
	 * font-weight; copyFrom never sets it.
	 */
	private boolean hasTextStyle = false;

	/**
	 * Creates a new style from the passed vector of style instructions,
	 * using the optional referenced style for inheriting the color and
	 * font size from.
	 * 
	 * @param styles
	 *            the style instructions, e.g. "color:#ff0000"
	 * @param reference
	 *            an optional reference style from which attributes are
	 *            taken if not specified
	 */
	public CssStyle(Vector styles, CssStyle reference)
	{
		// Resetting first gives every field that neither the reference nor the styles set its
		// default value.
		reset();

		if (reference != null)
		{
			copyFrom(reference);
		}

		// parse runs after copyFrom so that an explicit color or font-size replaces the inherited
		// one.
		if (styles != null)
		{
			parse(styles);
		}
	}

	public CssStyle()
	{
		reset();

	}

	/**
	 * Copies information from the reference style into this style.
	 * Values to copy: color, fontSize.
	 * 
	 * @param reference
	 *            the reference style, e.g. document level style
	 */
	public void copyFrom(CssStyle reference)
	{
		// margin and padding are not copied
		this.color = reference.color;
		this.fontSize = reference.fontSize;
	}

	/**
	 * Restores defaults: zero sizes, colors 0xffffffff, left alignment, no border and no
	 * background image.
	 */
	public void reset()
	{

		marginTop = 0;
		marginBottom = 0;
		marginLeft = 0;
		marginRight = 0;
		width = 0;
		height = 0;

		backgroundColor = 0xffffffff;
		color = 0xffffffff;

		paddingTop = 0;
		paddingBottom = 0;
		paddingLeft = 0;
		paddingRight = 0;

		textAlign = 4; // left
		fontSize = 0;
		fontStyle = 0;

		borderWidth = 0;
		borderDotted = 0;
		borderColor = 0xffffffff;
		backgroundImage = null;

		hasTextStyle = false;

	}

	/**
	 * Parses the given vector of styles into the attributes
	 * 
	 * @param styles
	 *            the vector of style instructions, e.g. "color:#ff0000"
	 */
	public void parse(Vector styles)
	{
		int elements = styles.size();
		String name;
		String value;
		int firstPos;
		for (int i = 0; i < elements; i++)
		{
			// Each item is handled on its own. Any exception, such as Integer.parseInt on
			// "margin:abc", is printed and the loop moves on, leaving that field unchanged.
			try
			{
				String item = (String) styles.elementAt(i);
				// Items without a colon are skipped. The name is lowercased but the value keeps
				// its case, so the keyword comparisons below are case-sensitive.
				firstPos = item.indexOf(':');
				if (firstPos != -1)
				{
					name = item.substring(0, firstPos).toLowerCase();
					// Every '#' is removed, so "color:#ff0000" reaches parseColor as "ff0000" and
					// is read by its final plain-hex branch.
					value = replace(item.substring(firstPos + 1), "#", "");
					// "px" and everything after it are cut off, e.g. "10px" becomes "10". A value
					// that starts with "px" is left whole because the test is > 0.
					if (value.indexOf("px") > 0)
					{
						value = value.substring(0, value.indexOf("px"));
					}
					if (name.equals("margin"))
					{
						// "auto" anywhere in the value sets all four margins to 0.
						if (value.indexOf("auto") >= 0)
						{
							this.marginTop = this.marginBottom = this.marginLeft = this.marginRight = 0;
						} else
						{

							int margin = Integer.parseInt(value.substring(0));
							this.marginTop = margin;
							this.marginBottom = margin;
							this.marginLeft = margin;
							this.marginRight = margin;
						}
					}

					else if (name.equals("margin-top"))
					{
						this.marginTop = Integer.parseInt(value);

					} else if (name.equals("margin-bottom"))
					{
						this.marginBottom = Integer.parseInt(value);
					} else if (name.equals("margin-left"))
					{
						this.marginLeft = Integer.parseInt(value);
					} else if (name.equals("margin-right"))
					{
						this.marginRight = Integer.parseInt(value);
					} else if (name.equals("width"))
					{
						this.width = Integer.parseInt(value);
					} else if (name.equals("height"))
					{
						this.height = Integer.parseInt(value);
					} else if (name.equals("background-color") || name.equals("background"))
					{
						backgroundColor = parseColor(value);

					} else if (name.equals("color"))
					{
						try
						{
							this.color = parseColor(value);
						} catch (Exception e)
						{
							// ignore parsing of invalid colors
						}

					} else if (name.equals("padding"))
					{
						int padding = Integer.parseInt(value);
						this.paddingRight = this.paddingLeft = this.paddingBottom = this.paddingTop = padding;
					}

					else if (name.equals("padding-top"))
					{
						this.paddingTop = Integer.parseInt(value);
					} else if (name.equals("padding-bottom"))
					{
						this.paddingBottom = Integer.parseInt(value);
					} else if (name.equals("padding-left"))
					{
						this.paddingLeft = Integer.parseInt(value);
					} else if (name.equals("padding-right"))
					{
						this.paddingRight = Integer.parseInt(value);
					} else if (name.equals("text-align"))
					{
						// Any value other than right or center falls back to left.
						if (value.equals("right"))
						{
							this.textAlign = 8; // right
						} else if (value.equals("center"))
						{
							this.textAlign = 1; // center
						} else
						{
							this.textAlign = 4; // left
						}
					}

					else if (name.equals("font-size"))
					{
						// Default for values that are not a keyword. For example, "font-size:12px"
						// becomes "12", matches no branch, and leaves fontSize 8 without setting
						// hasTextStyle.
						fontSize = 8;

						if (value.equals("small"))
						{
							this.fontSize = 8;
							this.hasTextStyle = true;
						} else if (value.equals("medium"))
						{
							this.fontSize = 0;
							this.hasTextStyle = true;
						} else if (value.equals("big") || value.equals("large"))
						{
							this.fontSize = 16;
							this.hasTextStyle = true;
						}

					} else if (name.equals("font-style"))
					{
						if (value.equals("italic"))
						{
							// fontStyle is only ever ORed, so bold and italic add up and a later
							// "normal" does not clear them.
							this.fontStyle |= 2; // italic flag
							this.hasTextStyle = true;
						}
					} else if (name.equals("font-weight"))
					{
						if (value.equals("bold"))
						{
							this.fontStyle |= 1; // bold flag
							this.hasTextStyle = true;
						}
					} else if (name.equals("border"))
					{
						// "0" turns the border off. Any other value, such as "1px solid" (cut to
						// "1" by the px step), gives width 1.
						if (value.equals("0"))
						{
							this.borderWidth = 0;
						} else
							this.borderWidth = 1;

						// Tests the whole item rather than value because the px step may have cut
						// "dotted" off: "border:1px dotted" leaves value "1".
						if (item.indexOf("dotted") > firstPos)
							this.borderDotted = 1;
						else
							this.borderDotted = 0;
						// The shorthand always sets borderColor to 0; a later border-color item
						// can override it.
						borderColor = 0;
					} else if (name.equals("border-width"))
					{
						this.borderWidth = Integer.parseInt(value);
					} else if (name.equals("border-color"))
					{
						this.borderColor = parseColor(value);
					} else if (name.equals("border-style"))
					{
						if (value.equals("dotted"))
						{
							this.borderDotted = 1;
						} else
						{
							this.borderDotted = 0;
						}
					} else if (name.equals("background-image"))
					{

						// Example: "url(../img/bg.png)" loses "url", both parentheses and "../",
						// giving "img/bg.png". A value that ends up empty leaves backgroundImage
						// unchanged.
						if (!value.equals(""))
						{
							value = replace(value, "url", ""); // has to be the first replace
							value = replace(value, "(", "");
							value = replace(value, ")", "");
							value = replace(value, "../", "");
							if (!value.equals(""))
							{
								this.backgroundImage = value;
							}
						}
					}
				}
			} catch (Exception ex)
			{
				System.out.println(ex);
			}
		}
	}

	/**
	 * Downloads a stylesheet and maps each selector to a Vector of "name:value" strings for parse.
	 * Returns null if the request fails or parsing throws.
	 */
	public static Hashtable loadStylesheet(String url)
	{
		try
		{

			byte[] data;

			try
			{
				data = HttpRequester.requestBytes(new HttpConnectionImpl(url, "GET", null, null));
			} catch (Exception ex)
			{
				return null;
			}
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			// An InputStreamReader without a charset decodes using the platform default encoding.
			InputStreamReader isr = new InputStreamReader(is);
			
			Hashtable ht = new Hashtable();
			// className, properties and openCurly carry the current rule from line to line, since
			// a rule may span several lines.
			String className = "";
			
			Vector properties = new Vector();
			String propertiesCollector = "";
			
			boolean openCurly = false;					
			String str;
			while((str = readLine(isr)) != null)
			{	
				// Every space is removed, so "color: red" becomes "color:red" and matches parse's
				// exact comparisons. This also removes spaces inside values.
				String propertyLine = replace(str," ","").trim();							
				
				if(propertyLine.length() > 0)
				{
					
					// check if last char in property line is }
					if(propertyLine.charAt(propertyLine.length()-1) == '}')
					{
						if (propertyLine.indexOf('{') >= 0)
						{
							int idx = propertyLine.indexOf('{');
							String className2 = propertyLine.substring(0, idx);
							
							// Empty text before '{' keeps the selector and Vector taken from an
							// earlier selector-only line.
							if(className2.length() > 0 )
							{
								className = className2;
								properties = new Vector();
							}
							
							String propWithoutbraces = propertyLine.substring(idx + 1, propertyLine.length() - 1);
							if(propWithoutbraces.length() > 0 )
							{
								String elements[] = UiUtil.splitString(propWithoutbraces, ";");
								
								for(int i=0;i<elements.length;i++)
								{
									properties.addElement(elements[i]);
								}
							}
							
						}
						
						// A closing line with properties before the brace, e.g. "color:red}", adds
						// "color:red"; a lone "}" adds nothing.
						if (propertyLine.indexOf('{') < 0 && propertyLine.length() > 1 && properties != null)
						{
							String elements[] = UiUtil.splitString(propertyLine.substring(0, propertyLine.length() - 1), ";");
							for(int i=0;i<elements.length;i++)
							{
								if(elements[i].length() > 0)
									properties.addElement(elements[i]);
							}
						}
						// A later rule with the same selector replaces the earlier entry. Clearing
						// properties keeps a second "}" from storing anything again.
						if(properties != null)
						{
							// put on hashtable
							ht.put(className,properties);
							className = "";
							properties = null;
							// reset properties
						}	
						
						propertyLine.substring(1);
						openCurly = false;
						continue;
					}
					
					// check if line contains {
					if (propertyLine.indexOf('{') >= 0)
					{
						int idx = propertyLine.indexOf('{');
						String className2 = propertyLine.substring(0, idx);
						if(className2.length() > 0 )
						{
							className = className2;
							properties = new Vector();
						}
						String propAfterBrace = propertyLine.substring(idx + 1);
						if(propAfterBrace.length() > 0 && properties != null)
						{
							String elements[] = UiUtil.splitString(propAfterBrace, ";");
							for(int i=0;i<elements.length;i++)
							{
								if(elements[i].length() > 0)
									properties.addElement(elements[i]);
							}
						}
						openCurly = true;
						continue;
					}					
					else if(!openCurly)
					{	
						className = propertyLine;
						openCurly = true;
						properties = new Vector();
						
						continue;
					}					
					
					// Inside an open rule, each line is split on ';' and its non-empty parts are
					// appended.
					String elements[] = UiUtil.splitString(propertyLine, ";");
					
					for(int i=0;i<elements.length;i++)
					{
						if(elements[i].length() > 0)
							properties.addElement(elements[i]);
					}					
					
					propertyLine = "";
					
				}
			}
			return ht;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses a whole string without line handling: text before '{' is the selector, and text up to
	 * '}' is split on ';'. Example: "p { color:red; }" gives key "p" with ["color:red"].
	 */
	public static Hashtable parseClassBlocks(String styleString)
	{
		Hashtable ht = new Hashtable();
		boolean isClassName = true;
		StringBuffer classNameBuffer = new StringBuffer();
		StringBuffer attributesBuffer = new StringBuffer();
		Vector properties = new Vector();
		for (int i = 0; i < styleString.length(); i++)
		{
			int ch = styleString.charAt(i);
			// Every character at or below 0x20 is dropped, so spaces vanish from selectors and
			// values alike.
			if (ch < 0x0 || ch <= 0x20)
			{
				// WS
				continue;
			}
			char val = (char) ch;
			if (val == '}')
			{
				String str = attributesBuffer.toString();
				String elements[] = UiUtil.splitString(str, ";");
				for (int z = 0; z < elements.length; z++)
				{
					if (elements[z].length() > 0)
					{
						properties.addElement(elements[z]);
						System.out.println("put " + elements[z] + " into vector");
					}
				}
				// Blocks with an empty selector or no properties are not stored. The fresh buffers
				// and new Vector that follow give each entry its own Vector.
				if (classNameBuffer.length() > 0 && properties.size() > 0)
				{
					ht.put(classNameBuffer.toString(), properties);
					System.out.println("*****put className=" + classNameBuffer.toString() + "******");
				}
				isClassName = true;
				classNameBuffer = new StringBuffer();
				attributesBuffer = new StringBuffer();
				properties = new Vector();
			} else if (val == '{')
			{
				isClassName = false;
			} else
			{
				if (isClassName)
				{
					classNameBuffer.append(val);
				} else
				{
					attributesBuffer.append(val);
				}
			}
		}
		return ht;
	}

	/**
	 * Builds the result from the text before each match plus repstr, then adds the unmatched rest.
	 * Example: replace("a#b#c", "#", "") gives "abc". If any argument is null, source is returned
	 * as is.
	 */
	public static String replace(String source, String substr, String repstr, boolean ignoreCase)
	{
		if ((source == null) || (substr == null) || (repstr == null))
		{
			return source;
		}
		String strBuffer = "";
		if (ignoreCase)
		{
			// Matches are found in a lowercase copy that is trimmed in step with source, so
			// unmatched text keeps its original case.
			String ignoreSourceString = source.toLowerCase();
			substr = substr.toLowerCase();
			int position;
			while ((position = ignoreSourceString.indexOf(substr)) != -1)
			{
				String a = source.substring(0, position);
				source = source.substring(position + substr.length());
				ignoreSourceString = ignoreSourceString.substring(position + substr.length());
				strBuffer = strBuffer + a + repstr;
			}
		} else
		{
			int position;
			while ((position = source.indexOf(substr)) != -1)
			{
				String a = source.substring(0, position);
				source = source.substring(position + substr.length());
				strBuffer = strBuffer + a + repstr;
			}
		}
		source = strBuffer + source;
		return source;
	}

	public static String replace(String source, String substr, String repstr)
	{
		return replace(source, substr, repstr, false);
	}

	/**
	 * Reads characters up to '\n' and drops every '\r', so CRLF lines work. Returns "" for an
	 * empty line and null only at end of stream when nothing was read. A read exception ends the
	 * line.
	 */
	public static String readLine(InputStreamReader isr)
	{
		StringBuffer str = new StringBuffer();
		int i = -1;
		try
		{
			while ((i = isr.read()) != -1)
			{
				if (i == '\n')
					break;
				if (i != '\r')
					str.append((char) i);
			}
		} catch (Exception e)
		{
		}
		if (str.length() == 0)
		{
			if (i == -1)
				return null;
			else
				return "";
		}
		return str.toString();
	}

	public int getMarginTop()
	{
		return marginTop;
	}

	public int getMarginBottom()
	{
		return marginBottom;
	}

	public int getMarginLeft()
	{
		return marginLeft;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public int getColor()
	{
		return color;
	}

	public int getPaddingTop()
	{
		return paddingTop;
	}

	public int getPaddingBottom()
	{
		return paddingBottom;
	}

	public int getPaddingLeft()
	{
		return paddingLeft;
	}

	public int getTextAlign()
	{
		return textAlign;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public int getFontStyle()
	{
		return fontStyle;
	}

	public int getBorderWidth(){
		return borderWidth;
	}
	
	public int getBorderColor(){
		return borderColor;
	}
	
	public boolean hasTextStyle()
	{
		return hasTextStyle;
	}
	
	/**
	 * Parse color in various formats, like #ffffff, 0xffffff, ffffff, red, green ...
	 * 
	 * @param str the string that represents color
	 * @return the parsed color, returns 0 as default if parsing fails
	 */
	private int parseColor(String str){
		// The checks run in order: a leading "#" or "0x" is stripped before hex parsing, so
		// "0x00ff00" gives 0x00ff00. Anything not matched is tried as plain hex.
		int color = 0;
		try{
			if ( str.startsWith("#") && str.length() > 1 )
				color = Integer.parseInt(str.substring(1), 16 );
			else if ( str.startsWith("0x") && str.length() > 2 )
				color = Integer.parseInt(str.substring(2), 16 );
			else if ( str.equals("red"))
				color = 0xff0000;
			else if ( str.equals("yellow"))
				color = 0xffff00;	
			else if ( str.equals("green"))
				color = 0x66ff33;
			else if ( str.equals("blue"))
				color = 0x0000ff;
			else if ( str.equals("white"))
				color = 0xffffff;
			else if ( str.equals("black"))
				color = 0x000000;
			else if ( str.equals("gray"))
				color = 0x808080;
			else if ( str.equals("orange"))
				color = 0xff8000;
			else if ( str.equals("brown"))
				color = 0x804000;
			else if ( str.equals("magenta"))
				color = 0xff00ff;
			else
				color = Integer.parseInt(str, 16 );
		} catch(Exception ex){
			return 0;
		}
		return color;			
	}
	
}
