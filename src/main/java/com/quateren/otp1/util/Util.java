/*
 * Static helpers used across the app: hex, bit and bitmask conversions, minimal string-based XML
 * tag reading, replacing and escaping, provisioning URL normalisation, delimiter splitting and SMS
 * escaping, private-file bitmap storage with scaling and circular cropping, PIN-requirement
 * parsing from accounts or server messages, text sizing, card-type checks and a caller package
 * check. The XML helpers work by plain substring search on literal "<tag>" and "</tag>", not by
 * parsing, so attributes, nesting and repeated tags are not handled. The only shared state is
 * reservedTLDs, which createTLDList fills and never clears.
 */
package com.quateren.otp1.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.aa.foundation.lib.Account;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Scanner;

public class Util
{

    /**
     * SMS field delimiter; escapeSMSDelimChar replaces it with ARCOTSMS_escapestring so field
     * values cannot split a message.
     */
    public final static String ARCOTSMS_dlim = "&";
    public final static String ARCOTSMS_escapestring = "{ar_sp;}";

    /**
     * Each line of the asset file becomes a key with value 1, giving set-like lookup; entries
     * accumulate across calls to createTLDList.
     */
    public static HashMap<String, Integer> reservedTLDs = new HashMap<String, Integer>();

    /**
     * The result has (length + 1) / 2 bytes; an empty string gives an empty array and a non-hex
     * character throws NumberFormatException.
     */
    public static byte[] hexToBytes( String hexnumber )
    {
        byte b[] = new byte[( hexnumber.length() + 1 ) / 2];

        if ( hexnumber.length() != 0 )
        {
            int j = 0;
            // For an odd length the first digit alone becomes b[0], and the pair loop starting at
            // i = 1 writes to (i + 1) / 2, so "abc" gives {0x0a, 0xbc}; for an even length i = 0,
            // 2 map to 0, 1.
            if ( hexnumber.length() % 2 == 1 )
            {
                j = 1;
                b[0] = (byte) Integer.parseInt( hexnumber.substring( 0, 1 ), 16 );
            }

            for ( int i = j; i < hexnumber.length(); i += 2 )
            {
                b[( i + 1 ) / 2] = (byte) Integer.parseInt(
                        hexnumber.substring( i, i + 2 ), 16 );
            }

        }
        return b;
    }

    public static String bytesToHex( byte[] b )
    {
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < b.length; i++ )
        {
            // toHexString drops leading zeros, so a byte with a zero high nibble gets an explicit
            // '0': 0x05 gives "05", keeping two digits per byte.
            if ( ( b[i] & 0xf0 ) == 0 )
                buf.append( '0' );
            // Masking with 0xff stops sign extension, so (byte) 0xf0 prints "f0" rather than
            // "fffffff0".
            buf.append( Integer.toHexString( b[i] & 0xff ) );
        }
        return buf.toString();
    }

    /**
     * Expands each byte into eight 0/1 bytes, most significant bit first: 0xA0 gives
     * 1,0,1,0,0,0,0,0.
     */
    public static byte[] bytesToBits( byte data[] )
    {
        int j;
        byte bits[] = new byte[data.length * 8];
        for ( int i = 0; i < data.length; i++ )
        {
            for ( j = 0; j < 8; j++ )
            {
                if ( ( data[i] & ( 1 << ( 7 - j ) ) ) > 0 )
                    bits[i * 8 + j] = 1;
            }
        }
        return bits;
    }

    public static byte[] bitsToBytes( byte[] bitstream )
    {
        int newlen = bitstream.length / 8;
        // This term is 1 exactly when the bit count is not a multiple of 8, adding a byte for the
        // partial group: 10 bits give 2 bytes.
        if ( ( ( bitstream.length % 8 ) + 7 ) / 8 != 0 )
        {
            newlen++;
        }

        byte bytestream[] = new byte[newlen];

        for ( int i = 0; i < bitstream.length; i++ )
        {
            // Bits are packed right-aligned: the last bit is the lowest bit of the last byte, so a
            // partial group sits in the low bits of byte 0 with zeros above; 10 bits put their
            // first two bits in byte 0's lowest two positions. Input values are expected to be 0
            // or 1.
            bytestream[newlen - 1 - i / 8] |= bitstream[bitstream.length - 1 - i] << ( i % 8 );
        }

        return bytestream;
    }

    public static byte[] reduceBits( byte data[], byte bitmap[] )
            throws Exception
    {
        if ( data.length != bitmap.length )
            throw new Exception(
                    "Error in Util.reduceBits(): data length not equal to bitmap length" );

        byte d[] = new byte[data.length];

        // ptr counts kept entries, so data {a, b, c} with bitmap {1, 0, 1} keeps {a, c}, and the
        // copy below trims the array to that length.
        int ptr = 0;
        for ( int i = 0; i < bitmap.length; i++ )
            if ( bitmap[i] == 1 )
                d[ptr++] = data[i];

        byte d1[] = new byte[ptr];
        System.arraycopy( d, 0, d1, 0, ptr );

        return d1;
    }

    public static byte[] reduce( byte data[], byte bitmap[] ) throws Exception
    {
        if ( data.length != bitmap.length )
            throw new Exception(
                    "Error in Util.reduce(): data length not equal to bitmap length" );

        // Keeps the data bits where the mask bit is 1, in order, and repacks them right-aligned:
        // data 0xAB (1010 1011) with mask 0xF0 keeps 1010 and returns {0x0A}.
        return bitsToBytes( reduceBits( bytesToBits( data ),
                bytesToBits( bitmap ) ) );
    }

    public static String xmlSimpleGetContentByTagName( String xmlstring,
                                                       String tag ) throws Exception
    {
        String ret = null;

        if ( xmlstring == null )
            throw new Exception( "xmlstring argument was null string" );
        if ( tag == null )
            throw new Exception( "tag argument was null string" );
        if ( tag.length() == 0 )
            throw new Exception( "tag argument had length 0" );

        // Only the exact "<tag>" form matches, so a tag carrying attributes is not found; the end
        // tag is "</" plus the begin tag without its '<'.
        String beginstring = "<" + tag + ">";
        String endstring = "</" + beginstring.substring( 1, beginstring.length() );

        int idx_begin = xmlstring.indexOf( beginstring );

        // An absent tag gives null, while a begin tag without an end tag throws.
        if ( idx_begin == -1 )
            ret = null;
        else
        {
            // The end tag is searched only after the first begin tag, so the content between them
            // is taken verbatim before unescaping.
            int idx_end = xmlstring.indexOf( endstring, idx_begin
                    + beginstring.length() );

            if ( idx_end == -1 )
                throw new Exception(
                        "Bad xml: found begin tag but missing end tag" );
            else
                ret = xmlSimpleUnescape( xmlstring
                        .substring( idx_begin + beginstring.length(), idx_end ) );
        }

        return ret;
    }

    /**
     * Replaces the content of the first matching tag with window, inserted unescaped: "<a>1</a>"
     * with tag "a" and window "2" gives "<a>2</a>"; null when the tag is absent.
     */
    public static String xmlSimpleSaveContentByTagName( String xmlstring,
                                                        String tag, String window ) throws Exception
    {
        String ret = null;
        if ( xmlstring == null )
            throw new Exception( "xmlstring argument was null string" );
        if ( tag == null )
            throw new Exception( "tag argument was null string" );
        if ( tag.length() == 0 )
            throw new Exception( "tag argument had length 0" );

        String beginstring = "<" + tag + ">";
        String endstring = "</" + beginstring.substring( 1, beginstring.length() );

        int idx_begin = xmlstring.indexOf( beginstring );
        if ( idx_begin == -1 )
            ret = null;
        else
        {
            int idx_end =
                    xmlstring.indexOf( endstring, idx_begin
                            + beginstring.length() );
            if ( idx_end == -1 )
                throw new Exception(
                        "Bad xml: found begin tag but missing end tag" );
            else
                ret =
                        new StringBuffer().append( xmlstring.substring( 0,
                                idx_begin + beginstring.length() ) ).append(
                                window ).append(
                                xmlstring.substring( idx_end,
                                        xmlstring.length() ) ).toString();

        }
        return ret;
    }

    /**
     * Content must hold no raw '<', and every '&' must start one of the five entities, otherwise
     * it throws. Decoding is a single pass: "&amp;lt;" becomes "&lt;", not "<".
     */
    public static String xmlSimpleUnescape( String xmlstring ) throws Exception
    {
        if ( xmlstring == null )
            throw new Exception( "Argument was null string" );

        String ret = xmlstring;
        if ( ret.indexOf( '<' ) != -1 )
            throw new Exception(
                    "Illegal < char found in raw (pre-unescaped) xml content" );
        if ( ret.indexOf( '&' ) != -1 )
        {
            StringBuffer b = new StringBuffer( xmlstring.length() );

            int start_idx = 0;
            for ( int idx = xmlstring.indexOf( '&', start_idx ); ( start_idx != -1 )
                    && ( idx != -1 ); idx = xmlstring.indexOf( '&', start_idx ) )
            {
                // Copies the plain text up to this '&', then each branch appends the decoded
                // character and moves start_idx past the entity, so "a&lt;b" becomes "a<b".
                b.append( xmlstring.substring( start_idx, idx ) );
                if ( ret.startsWith( "&lt;", idx ) )
                {
                    b.append( '<' );
                    start_idx = idx + 4;
                } else if ( ret.startsWith( "&amp;", idx ) )
                {
                    b.append( '&' );
                    start_idx = idx + 5;
                } else if ( ret.startsWith( "&gt;", idx ) )
                {
                    b.append( '>' );
                    start_idx = idx + 4;
                } else if ( ret.startsWith( "&quot;", idx ) )
                {
                    b.append( '"' );
                    start_idx = idx + 6;
                } else if ( ret.startsWith( "&apos;", idx ) )
                {
                    b.append( '\'' );
                    start_idx = idx + 6;
                } else
                {
                    throw new Exception(
                            "Illegal & char found in raw (pre-unescaped) xml content" );
                }
            }

            // Appends the text after the last entity, which the loop never copies.
            b.append( ret.substring( start_idx ) );
            ret = b.toString();
        }

        return ret;
    }

    /**
     * Encodes the five characters that xmlSimpleUnescape decodes, '&' included, so escaping then
     * unescaping returns the input: "a<b" becomes "a&lt;b".
     */
    public static String escapeXMLSPChar( String s )
    {
        StringBuffer strOutput = new StringBuffer();
        char ch;

        for ( int i = 0; i < s.length(); i++ )
        {
            ch = s.charAt( i );
            if ( ch == '<' )
                strOutput.append( "&lt;" );
            else if ( ch == '>' )
                strOutput.append( "&gt;" );
            else if ( ch == '"' )
                strOutput.append( "&quot;" );
            else if ( ch == 0x27 )
                strOutput.append( "&apos;" );
            else if ( ch == '&' )
                strOutput.append( "&amp;" );
            else
                strOutput.append( ch );
        }
        s = strOutput.toString();
        return s;
    }

    /**
     * An instance method that fills the static reservedTLDs map, one key per line of the bundled
     * asset; repeated lines collapse to one key.
     */
    public HashMap<String, Integer> createTLDList( Context ctx )
    {
        AssetManager sufAssest = ctx.getAssets();
        InputStream suffiles = null;
        try
        {
            suffiles = sufAssest.open( "otpsuflist.txt" );
        } catch ( IOException e )
        {
            Log.e( "Exception", "Error While Opening otpsuflist.txt" + e );
        }
        Scanner in = new Scanner( suffiles );
        while ( in.hasNextLine() )
        {
            String tld = in.nextLine();
            reservedTLDs.put( tld, 1 );
        }
        in.close();
        return reservedTLDs;
    }

    public static String UrlMap( String url, Context ctx )
    {
        boolean portnothttps = false;
        int idx = url.indexOf( "://" );
        String protocol;
        if ( idx > 0 )
        {
            protocol = url.substring( 0, idx );
            url = url.substring( idx + 3 ); // Skip punctuator
            portnothttps = true;
        } else
            protocol = "https";
        String host, path;
        idx = url.indexOf( '/' );
        if ( idx > 0 )
        {
            host = url.substring( 0, idx ).toLowerCase();
            path = url.substring( idx );
            if ( path.equals( "/" ) )
                path = "/otp/cprov";
        } else
        {
            host = url.toLowerCase();
            path = "/otp/cprov";
        }
        // An input with no host part, such as "", falls back to this default host.
        if ( host.length() == 0 )
            host = "otp.provider.example";
        String port = "";
        idx = host.indexOf( ':' );

        if ( idx > 0 )
        {
            // The port keeps its leading ':' so it can be appended straight after the host.
            port = host.substring( idx );
            host = host.substring( 0, idx );
            // only switch to http when no protocol was given explicitly
            if ( !portnothttps )
            {
                if ( port.endsWith( "80" ) ) // covers port 80 and 8080
                    protocol = "http";
            }
        }
        return protocol + "://" + host + port + path;
    }

    /**
     * Drops one leading delimiter and makes sure there is a trailing one, then counts tokens in
     * one pass and fills the array in a second. Empty tokens between adjacent delimiters are kept:
     * split("a&&b", "&") gives {"a", "", "b"}, and an empty string gives {""}.
     */
    public static String[] split(String str, String del)
    {
        int startpos = 0;

        if (str == null)
        {
            throw new IllegalArgumentException("Input string cannot be null.");
        }

        if((del.length() <= 0) || (del == null))
        {
            throw new IllegalArgumentException("Delimeter cannot be null or empty.");
        }

        if(str.startsWith(del))
            str = str.substring(del.length());

        if(!(str.endsWith(del)))
        {
            str += del;
        }

        char multitab[] = str.toCharArray();
        int ntok=0;
        for (int idx = str.indexOf(del,startpos);
             idx != -1; idx = str.indexOf(del,startpos))
        {
            ++ntok;
            startpos = idx + del.length();
        }

        startpos=0;
        String toks[] = new String[ntok];
        ntok = 0;
        for (int idx = str.indexOf(del,startpos);
             idx != -1; idx = str.indexOf(del,startpos))
        {
            toks[ntok++] = str.substring(startpos,idx);
            startpos = idx + del.length();
        }
        return toks;
    }

    public static String replaceAll(String source, String subst, String with)
    {
        if (source == null)
        {
            return null;
        }
        // An empty source is returned as is, and a null source gives null.
        if(source.length() > 0)
        {
            // split drops a leading delimiter and reads up to a trailing one, so one is put around the source
            // to keep an occurrence at its start or end
            String toks[] = split(subst + source + subst,subst);
            source = toks[0];
            // Joins the tokens with the replacement: replaceAll("x&y", "&", "+") splits "&x&y&"
            // into {"x", "y"} and gives "x+y", and "&x" gives "+x".
            for (int i=1; i<toks.length; ++i)
            {
                source += with + toks[i];
            }
        }
        return source;
    }

    public static String escapeSMSDelimChar(String s)
    {
        // '&' is escaped before '='; neither replacement text contains the other delimiter, so
        // "a=b&c" becomes "aeq;b{ar_sp;}c".
        String escapedData = replaceAll(s, ARCOTSMS_dlim, ARCOTSMS_escapestring);
        String finalEscapedData = replaceAll(escapedData, "=", "eq;");
        return finalEscapedData;
    }

    public static String unescapeSMSDelimChar(String s)
    {
        // Undoes escapeSMSDelimChar by mapping each replacement text back to its original
        // character.
        String unescapedData = replaceAll(s, ARCOTSMS_escapestring, ARCOTSMS_dlim);
        unescapedData = replaceAll(unescapedData, "eq;", "=");
        return unescapedData;
    }


    public static boolean saveBitmap(String filename, Bitmap bitmap,
                                     Context context)
    {
        FileOutputStream fileout = null;
        boolean success = false;

        try
        {
            // MODE_PRIVATE creates or truncates the file in app-private storage, so reopening for
            // the JPEG attempt starts from an empty file.
            fileout = context.openFileOutput(filename, Context.MODE_PRIVATE);

            // With a null bitmap the file is still created empty and the result is false.
            if (bitmap != null)
            {
                success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileout);
                if (success == false) // see if we can save as jpeg instead
                {
                    fileout.close();
                    fileout = context.openFileOutput(filename,
                            Context.MODE_PRIVATE);
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileout);
                }
            }
            fileout.close();
        } catch (FileNotFoundException e)
        {
            Log.w("Util.saveBitmap", "Can't create file " + filename);
        } catch (IOException e)
        {
            Log.w("Util.saveBitmap", "Can't close file " + filename);
        }

        // False when the bitmap is null, both encodings fail, or the file cannot be opened or
        // closed, each failure being logged.
        return success;
    }

    @SuppressLint("LongLogTag")
    public static Bitmap getBitmapForDisplay(String file, Activity act, Rect window){
        final int WIN_MAX_WIDTH = 350;
        final int WIN_MAX_HEIGHT = 175;

        int rWidth, rHeight;

        if(window == null){
            // The default window is half the display width and 15% of its height, capped at
            // 350x175: a 1080x1920 display gives 540 and 288, capped to 350x175.
            int orWidth = 50*act.getWindowManager().getDefaultDisplay().getWidth()/100;
            int orHeight = 15*act.getWindowManager().getDefaultDisplay().getHeight()/100;

            Log.i("Util.getBitmapForDisplay","orWidth, orHeight: "+orWidth+", "+orHeight);

            rWidth = orWidth <= WIN_MAX_WIDTH ? orWidth : WIN_MAX_WIDTH;
            rHeight = orHeight <= WIN_MAX_HEIGHT ? orHeight : WIN_MAX_HEIGHT;

            Log.i("Util.getBitmapForDisplay ","rWidth, rHeight: "+rWidth+", "+rHeight);
            window = new Rect(0,0,rWidth,rHeight);
        }

        Bitmap bmp = Util.getBitmapFromFile(file, act);

        try
        {
            float width = bmp.getWidth();
            float height = bmp.getHeight();
            float ratio = width / height;

            // The axis whose size differs most from the window is fitted first and the other axis
            // is clamped, keeping the aspect ratio: a 700x200 bitmap (ratio 3.5) in 350x175 fits
            // height to 175, needs width 612, so it clamps width to 350 and height to 100.
            if(Math.abs(window.width() - width) > Math.abs(window.height() - height) )
            {
                //match on height
                rHeight = window.height();
                rWidth = (int)(ratio * rHeight);
                if(rWidth > window.width())
                {
                    //match on width
                    rWidth = window.width();
                    rHeight = (int)(rWidth / ratio);
                }
            }else
            {
                //match on width
                rWidth = window.width();
                rHeight = (int)(rWidth / ratio);

                if(rHeight > window.height())
                {
                    //match on height
                    rHeight = window.height();
                    rWidth = (int)(ratio * rHeight) ;
                }
            }
            bmp = Bitmap.createScaledBitmap(bmp, rWidth, rHeight, false);
        }catch(Exception e)
        {
            Log.i("Util.getBitmapFromForDisplay","Error scaling bitmap: "+e);

        }

        return bmp;
    }

    public static Bitmap getBitmapFromFile(String filename, Context context)
    {
        FileInputStream filein = null;
        Bitmap bitmap = null;

        try
        {
            filein = context.openFileInput(filename);
            // decodeStream yields null for data it cannot decode; every caught failure also yields
            // null.
            bitmap = BitmapFactory.decodeStream(filein);
            filein.close();

        } catch (FileNotFoundException e)
        {
            Log.e("Util.getBitmapFromFile", "Can't open file " + filename);
            bitmap = null;
        } catch (IOException e)
        {
            Log.e("Util.getBitmapFromFile", "Can't close file " + filename);
            bitmap = null;
        }catch(Exception e)
        {
            Log.e("Util.getBitmapFromFile", "Can't close file " + filename);
            bitmap = null;
        }
        return bitmap;
    }

    public static void deleteBitmap(String filename, Context context)
    {
        context.deleteFile(filename);
    }

    public static String timeToString(Context ctx, long t)
    {
        // Zero or negative times mean no value and print as "NA"; otherwise the time is formatted
        // with a medium date and short time in the default locale.
        if (t <= 0)
        {
            return "NA";
        }
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT);
        return dateFormat.format(t);
    }

    public static String createFileName()
    {
        // The name is the current time in milliseconds written in base 36, so it depends only on
        // the current millisecond.
        return Long.toString(System.currentTimeMillis(), 36) + ".img";
    }

    public static boolean expireSoon( long expTime, int expDays )
    {
        long diff = expTime - System.currentTimeMillis() ;
        long onedayinmills = 24 * 60 * 60 * 1000;
        // True when less than expDays days remain, which includes times already past; expDays 7
        // gives a threshold of 604,800,000 ms, computed as long because onedayinmills is long.
        if ( diff < ( expDays * onedayinmills ) )
            return true;
        return false;
    }

    public static boolean requiredPIN(Account argo)
    {
        try{
            // MPL_ set to 0 means no PIN; any other number needs one, and a missing or non-numeric
            // value lands in the catch.
            int mpl = Integer.parseInt(argo.getAttribute("MPL_"));
            if(mpl == 0)
                return false;
            else
                return true;
        }
        //if MPL_ is missing or not a number, a PIN is required
        catch(Exception ex){
            return true;
        }

    }

    /**
     * Returns 0 when the message's roam node is "true", otherwise the integer between "::MPL_="
     * and the next "::", so "...::MPL_=6::..." gives 6. A missing marker gives -1, a non-numeric
     * value leaves 0, and a null message reaches the outer catch and gives 4.
     */
    public static int requiredPIN(String msg){

        int PIN = 0;



        try{
            String roam = getNodeValue(msg, "roam");
            // if roam is set in response to a challenge then set PIN as not required
            if(roam.equalsIgnoreCase("true"))
                PIN = 0;
            else{ //roam not set

                String MPL = "::MPL_=";
                int start = msg.indexOf(MPL);
                int end = msg.indexOf("::",start+MPL.length());

                // Checking start catches the missing marker, since end is then searched from a
                // position computed off -1 and may still be found.
                if(start >= 0 && end >= 0){
                    String min = msg.substring(start + MPL.length(),end);

                    //check mpl for what PIN to be set to
                    try{
                        int mpl = Integer.parseInt(min);
                        PIN = mpl;
                    }
                    catch(Exception ex){
                        //not a integer
                    }

                }else{
                    // no MPL_ in the message: use the default PIN setting
                    PIN = -1;

                }

            }

        }
        catch(Exception ex){
            // message could not be parsed: fall back to a PIN length of 4
            PIN = 4;

        }


        return PIN;
    }


    /**
     * Returns the text between the first "<tag>" and the first "</tag>" in the string, so
     * "<roam>true</roam>" gives "true"; an absent tag, a null input or an end tag before the begin
     * tag gives "".
     */
    public static String getNodeValue(String targetXML, String sTag)
    {
        String retStr = "";

        String beginStr = "<" + sTag + ">";
        String endStr = "</" + sTag + ">";

        try{

            int beginIndex = targetXML.indexOf(beginStr);

            if (beginIndex >= 0)
            {

                int endIndex = targetXML.indexOf(endStr);
                retStr = targetXML.substring(beginIndex + beginStr.length(), endIndex);

            }
        }catch(Exception ex){

        }


        return retStr;
    }

    /**
     * Expects attr="value". The +2 skips the '=' and the opening quote, so `<a id="x">` gives "x".
     * Returns null when the tag or the attribute is absent, or on any failure.
     */
    public static String getAttributeForTag(String msg,String tagName,String attrName)
    {
        try
        {
            int index = msg.indexOf("<" + tagName);
            if (index == -1)
                return null;
            int lastIndex = msg.indexOf(">", index);
            // Takes the text between the tag name and the next '>', so the attribute search stays
            // inside this one tag.
            String tag = msg.substring(index + tagName.length() + 1, lastIndex);
            index = tag.indexOf(attrName);
            if (index != -1)
                return tag.substring(index + attrName.length() + 2, tag.indexOf("\"", index + attrName.length() + 2));

        }
        catch(Exception ex)
        {

        }

        return null;
    }

    public static String insertTag(String msg, String tagName, String value)
    {
        String retStr = null;
        try
        {
            // Rebuilds the message up to the first "</response>", adds the new element unescaped
            // and closes it again; text after that closing tag is dropped.
            // "<response><a/></response>" with tag b and value 1 gives
            // "<response><a/><b>1</b></response>", and a message without "</response>" gives null.
            retStr = msg.substring(0,msg.indexOf("</response>")) + "<" + tagName + ">" + value + "</" + tagName + ">" + "</response>";
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retStr;
    }

    /**
     * Grows the size one pixel at a time until the text comes within 20 px of the window in either
     * dimension, then steps back one. The view is left at the last size tried. A text with empty
     * bounds (no text, or only spaces) does not grow with the size, so it is not grown.
     */
    public static float getTextSize(TextView textView, String text, int windowWidth, int windowHeight)
    {
        float textSize = 0.0f;
        try
        {

            Rect bounds = new Rect();
            Paint textPaint = textView.getPaint();
            textSize = textView.getTextSize();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            while (!bounds.isEmpty() && bounds.width() < (windowWidth - 20) && bounds.height() < (windowHeight - 20))
            {
                textSize += 1;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.getPaint().getTextBounds(text, 0, text.length(), bounds);
            }
            // Steps back to the last size whose bounds were still inside the margin.
            textSize -= 1;
        } catch (Exception e)
        {
            System.out.println("Error in calculating size " + e);
            // On failure the view's current size, as last set by the loop, is returned.
            textSize = textView.getTextSize();
        }
        return textSize;
    }

    public static boolean isMasterCard(Account account)
    {
        if (account != null)
        {
            if (account.algo != null)
            {
                // Case-insensitive, and null-safe for both the account and its algo field.
                return account.algo.equalsIgnoreCase("mc");
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static boolean isVisa(Account account)
    {
        if (account != null)
        {
            if (account.algo != null)
            {
                return account.algo.equalsIgnoreCase("visa");
            }
            else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final int color = 0xff424242;
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0,bitmap.getWidth(), bitmap.getHeight());

    paint.setAntiAlias(true);
    // Clears the canvas to transparent, then draws an opaque circle of radius width / 2 at the
    // centre; SRC_IN then keeps the bitmap's pixels only where the circle was drawn, so its colour
    // matters only through its alpha. In a bitmap taller than wide the area above and below the
    // circle is transparent.
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);
    return output;
  }

    public static Bundle getBundle(Fragment fragment) {
        // The fragment's own arguments are reused when present, so the PIN type is added to them
        // in place.
        Bundle bundle = fragment.getArguments();
        try {
            OTPNew otpLib = OTPNew.getLib(fragment.getActivity());
            Account selectedAccount = otpLib.getSelectedAccount();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("pintype", selectedAccount.getPINType());
        }catch(Exception e){
            Log.e("Utility class ", "Error adding PIN type to the Args bundle "+e);
        }
        return bundle;
    }


    public static boolean isLatestPushAppExists(PackageManager pm) {
        boolean isLatest=false;
        final long LATEST_APP_VERSION=16;
        try {
            // True only when the package is installed with a versionCode of at least
            // LATEST_APP_VERSION; a package that is not installed gives false.
            PackageInfo pushApp = pm.getPackageInfo("com.ca.sec.aa.authenticator", 0);
            long currentPushAppVersion = pushApp.versionCode;
            if (currentPushAppVersion >= (LATEST_APP_VERSION)) {
                isLatest = true;
            }

        }catch (PackageManager.NameNotFoundException e) {
            isLatest=false;

        }

        return isLatest;
    }


    /**
     * This method is used to keep the white listing the request come from valid app
     * @param callerAppId caller's package name
     * @return true or false
     */
    public static boolean isValidRequestParam(String callerAppId){

        // Exact, case-sensitive match against one package name; a null id throws
        // NullPointerException.
        if(callerAppId.equals("com.ca.sec.aa.authenticator")){
            return true;
        }
        else{
            return false;
        }

    }

    /** A reader over "logcat -d", or an empty one where no logcat can be run (the log is then sent without it). */
    public static BufferedReader logcatReader() {
        try {
            return new BufferedReader(new InputStreamReader(
                    Runtime.getRuntime().exec("logcat -d").getInputStream()));
        } catch (IOException e) {
            return new BufferedReader(new StringReader(""));
        }
    }

}
