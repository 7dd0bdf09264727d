/*
 * Holds the lines of a script as char arrays, with a cursor into them. addLine joins lines ending
 * in "..." into one pending line, keeps a blank line as an empty array, and checks each finished
 * line for balanced quotes and parentheses before storing it. seekLine moves the cursor within the
 * list, and currentLine and lineAt read from it.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;

final class ScriptLineBuffer
{
	ArrayList 	lines;		// a list of char arrays
	private String  pendingLine = null;
	private char[] emptyLine = new char[0];	
	int 		currentIndex;

	ScriptLineBuffer()
	{
		lines = new ArrayList(200);
		currentIndex = 0;
	}	
		
	final void addLine(String line)
	{	
		String str = line;	
		if (!str.trim().equals(""))
		{
			// A trailing "..." continues the line unless it lies in a comment: each round looks
			// for a '#' before the first quote, and when a quote comes first the quoted text is
			// cut away and the rest is scanned again.
			if (str.endsWith("..."))
			{
				String  cutString = str;
				boolean comment;
				boolean rescan;
				do
				{
					comment = false;
					rescan = false;
					int x = cutString.indexOf('#');
					if (x != -1)
					{	
						int y = cutString.indexOf('\"');
						if (y != -1)
						{	
							if (x < y) comment = true; 
							else 
							{
								// skip the quoted text and look again behind it
								boolean quote = true;
								while (quote)
								{
									y = y + 1;
									cutString = cutString.substring(y);
									y = cutString.indexOf('\"');
									if (y != 0 && cutString.charAt(y-1) == '\\')
									{
										// escaped quote: keep scanning
									}
									else
									{
										quote = false;
									}
								}
								cutString = cutString.substring(y+1);
								rescan = true;
							}
						}
						else
						{
							comment = true;
						}
					}
				}
				while (rescan && !cutString.equals(""));
				if (!comment)
				{
					// The three dots are cut off and the text waits in pendingLine; nothing is
					// added to lines until a line without continuation arrives.
					if (pendingLine != null) pendingLine += str.substring(0,str.length() - 3);
					else pendingLine = str.substring(0,str.length() - 3);        	
					return;
				}
			}
			// A finished line is appended to any pending text, so a statement spread over several
			// source lines becomes a single entry.
			if (pendingLine != null) 
			{
				pendingLine += str;
     		}
     		else pendingLine = str;     	
			char[] lineChars = pendingLine.toCharArray();
			validateBalance(lineChars);         	
			lines.add(lineChars);
			pendingLine = null;
		}
		else lines.add(emptyLine);
	}		

	final void seekLine(int gotoLine)
	{
		// Out-of-range targets are clamped: with 5 lines, seekLine(9) moves to index 4 and
		// seekLine(-2) to index 0.
		if(gotoLine >= lines.size()) gotoLine = lines.size() - 1;
		else if (gotoLine < 0) gotoLine = 0;
		currentIndex = gotoLine;
	}

	final char[] currentLine()
	{
		return (char[])lines.get(currentIndex);  
	}	

	final String lineAt(int index) 
	{
		// An index outside the list gives an empty string instead of an exception.
		if (index < 0 || index >= lines.size()) return "";
		else 
		{
			return new String((char[])lines.get(index));
		}
	}

	private static void validateBalance(char[] chars)
	{
		boolean inString    = false;
		int     parenDepth = 0;

		if (chars != null)
		{
			for (int x = 0; x < chars.length; ++x)
			{
				// A '#' outside a string ends the scan, so quotes and parentheses inside a comment
				// are not counted.
				if(chars[x] == '#' && !inString)
				{
					x = chars.length;
				}
				else if (inString)
				{
					// A quote preceded by a backslash neither closes nor opens a string; an open
					// string or a nonzero depth at the end throws with the line text.
					if (chars[x] == '\"' && x > 0 &&
							chars[x - 1] != '\\') inString = false;
				}
				else if (chars[x] == '(') ++parenDepth;
				else if (chars[x] == ')') --parenDepth;
				else if (chars[x] == '\"' && (x == 0 ||
						chars[x - 1] != '\\')) inString = true;
			}
			if (inString)
			{
				throw new RuntimeException("Mismatch \" \n" +
				new String(chars));
			}
			else if(parenDepth != 0)
			{
				throw new RuntimeException("Mismatch ( or ) \n" +
				new String(chars));
			}
		}
	}	
}
