package com.garnorex.remotecontrolPRSE.generic;

import android.util.Log;

import com.garnorex.remotecontrolPRSE.generic.manager.MuxDlciListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Handles the HSTI protocol that carries multiple "Data Link Connection Identifier" (DLCI)
 * channels inside of a single link.
 */
public class ParrotMux
{
   private static final String TAG                          = "ParrotMux";
   private static final boolean DEBUG                       = false;

   public static final int  HSTI_MUX_MAX_DATA_LENGTH           = 64;
   /**
    * Room for the largest payload plus the trailing FCS byte, which the decoder stores with the
    * data until the closing flag.
    */
   private static final int HSTI_MUX_DECODEBUFFER_SIZE          = HSTI_MUX_MAX_DATA_LENGTH+1;
   private static final int HSTI_MUX_MAX_DLCI_COUNT             = 32;
   /**
    * As a signed byte this is 0xEF. It is neither a flag nor an escape char, so it is never
    * escaped on the wire.
    */
   private static final int HSTI_MUX_TYPE_UIH                   = -17;
   private static final int HSTI_MUX_FRAME_FLAG                 = (0x7e);/**< Frame flag. */
   private static final int HSTI_MUX_FRAME_ESC                  = (0x7d);/**< Esc char. */
   /**
    * An escaped byte is sent as ESC followed by the byte XOR 0x20, e.g. 0x7E goes out as 0x7D
    * 0x5E.
    */
   private static final int HSTI_MUX_FRAME_ESC_BIT              = (1 << 5);/**< Esc bit. */
   private static final int HSTI_MUX_EA_BIT                     = (1 << 0);/**< Address EA bit (always 1). */
   private static final int HSTI_MUX_CR_BIT                      = (1 << 1);/**< DLCI command/response bit. */

   enum HSTI_MUX_DECODE_STATE
   {
      HSTI_MUX_DECODE_STATE_IDLE,
      HSTI_MUX_DECODE_STATE_OPENINGFLAG,
      HSTI_MUX_DECODE_STATE_DLCI,
      HSTI_MUX_DECODE_STATE_TYPE,
      HSTI_MUX_DECODE_STATE_DATA
   }

   /**
    * Decoder state is static and persists across muxDecodeFrame calls, so a frame may arrive split
    * over several buffers. All callers share this one decoder.
    */
   private static boolean                  sEscByteSeen = false;
   private static boolean                  sCheckEscByte = false;
   private static int                      sDlci = 0;
   private static int                      sDecodeBufferLength = 0;
   private static int                      calcfcs = 0;
   private static HSTI_MUX_DECODE_STATE    sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_IDLE;

   private static final int[] CRC_TABLE =
   {
      0, 145, 227, 114, 7, 150, 228, 117, 14, 159, 237, 124, 9, 152, 234, 123, 28,
      141, 255, 110, 27, 138, 248, 105, 18, 131, 241, 96, 21, 132, 246, 103, 56, 169, 219, 74, 63, 174, 220, 77,
      54, 167, 213, 68, 49, 160, 210, 67, 36, 181, 199, 86, 35, 178, 192, 81, 42, 187, 201, 88, 45, 188, 206, 95,
      112, 225, 147, 2, 119, 230, 148, 5, 126, 239, 157, 12, 121, 232, 154, 11, 108, 253, 143, 30, 107, 250, 136,
      25, 98, 243, 129, 16, 101, 244, 134, 23, 72, 217, 171, 58, 79, 222, 172, 61, 70, 215, 165, 52, 65, 208, 162,
      51, 84, 197, 183, 38, 83, 194, 176, 33, 90, 203, 185, 40, 93, 204, 190, 47, 224, 113, 3, 146, 231, 118, 4,
      149, 238, 127, 13, 156, 233, 120, 10, 155, 252, 109, 31, 142, 251, 106, 24, 137, 242, 99, 17, 128, 245, 100,
      22, 135, 216, 73, 59, 170, 223, 78, 60, 173, 214, 71, 53, 164, 209, 64, 50, 163, 196, 85, 39, 182, 195, 82,
      32, 177, 202, 91, 41, 184, 205, 92, 46, 191, 144, 1, 115, 226, 151, 6, 116, 229, 158, 15, 125, 236, 153, 8,
      122, 235, 140, 29, 111, 254, 139, 26, 104, 249, 130, 19, 97, 240, 133, 20, 102, 247, 168, 57, 75, 218, 175,
      62, 76, 221, 166, 55, 69, 212, 161, 48, 66, 211, 180, 37, 87, 198, 179, 34, 80, 193, 186, 43, 89, 200, 189,
      44, 94, 207
   };

   private static final byte[] DECODE_BUFFER = new byte[HSTI_MUX_DECODEBUFFER_SIZE];
   /**
    * Indexed by DLCI, so only channels 0 to 31 can be registered or dispatched.
    */
   private static MuxDlciListener[] sListener = new MuxDlciListener[HSTI_MUX_MAX_DLCI_COUNT];

   /**
    * Extracts the DLCI from its raw byte
    *
    * @return the DLCI
    */
   private static final int getDlci(int address)
   {
      // Drops the C/R and EA bits. A byte argument arrives sign-extended, so an address byte above
      // 0x7F yields a negative DLCI.
      return (address>>2);
   }

   /**
    * Encodes a DLCI to it's raw byte value
    *
    * @param dlci Data Link Connection Identifier
    * @param crbit Command Response bit
    * @param eabit Address EA bit
    *
    * @return a raw byte containing DLCI and the 2 bits
    */
   private static final byte makeAddress(int dlci, int crbit, int eabit)
   {
      // Example: DLCI 7 with both bits set gives (7 << 2) | 2 | 1 = 0x1F.
      return (byte)((dlci << 2) | crbit | eabit);
   }

   /**
    * Register a listener to handle the data received by the specified DLCI channel
    *
    * @param dlci Data Link Connection Identifier
    * @param listener is the process Method
    */
   public static final void registerDlci(int dlci, MuxDlciListener listener)
   {
      // dlci must be 0 to 31 or the array access throws. A second registration replaces the first
      // listener.
      sListener[dlci] = listener;
   }

   public static final void unRegisterDlci(int dlci)
   {
      sListener[dlci] = null;
   }


   /**
    * receives a Data Buffer with many mux bytes in it and parse them
    *
    * @param buffer is the input data buffer
    * @param bufferLength is the length of the data buffer
    */
   public static void muxDecodeFrame( byte[] buffer, int bufferLength)
   {
      int checkInput = 0;

      while (checkInput < bufferLength)
      {
         byte  data = buffer[checkInput];
         boolean isFrameFlagSeen = false;

         // Taken from the raw byte before unescaping, so an escaped 0x7E (0x7D 0x5E) counts as
         // data, not as a flag.
         if (data == HSTI_MUX_FRAME_FLAG) {
            isFrameFlagSeen = true;
         }
         /* Check for ESC byte before changing state */
         if (sCheckEscByte && data == HSTI_MUX_FRAME_ESC)
         {
            sEscByteSeen = true;
            // Cleared so that a second ESC right after this one is taken as escaped data rather
            // than as another prefix.
            sCheckEscByte = false;
            checkInput++;
            continue;
         }

         /* If we encounter a flag byte then we may be handling framing (frame
          * begin or frame end).  For the framing cases this flag represents,
          * check that our state coincides with what we expect, and if not,
          * fail this assembly attempt by effectively clearing state and
          * treating subsequent flag bytes as the beginning of a new attempt. */
         if (data == HSTI_MUX_FRAME_FLAG)
         {
            switch (sDecodeState)
            {
               case HSTI_MUX_DECODE_STATE_IDLE:
               case HSTI_MUX_DECODE_STATE_OPENINGFLAG:
               case HSTI_MUX_DECODE_STATE_DATA:
                  break;
               default:
                  Log.e(TAG, "Mux_DecodeFrame : Bad frame");
                  sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_IDLE;
                  // checkInput is not advanced, so the same flag is handled again in IDLE state
                  // and opens a new frame.
                  continue;
            }
         }

         if (sEscByteSeen) {
            data ^= HSTI_MUX_FRAME_ESC_BIT;
         }
         sEscByteSeen = false;
         sCheckEscByte = true;

         switch (sDecodeState)
         {
            case HSTI_MUX_DECODE_STATE_IDLE:
               if (isFrameFlagSeen)
               {
                  sDecodeBufferLength = 0;
                  // FCS starts at 0xff, the same start value muxEncodeFrame uses.
                  calcfcs = 0xff;

                  sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_OPENINGFLAG;
               }
               checkInput++;
               break;

            case HSTI_MUX_DECODE_STATE_OPENINGFLAG:
               // Repeated flags between frames are skipped.
               if (isFrameFlagSeen) {
                  checkInput++;
                  break;
               }
               // The byte is not consumed: the loop handles it again in DLCI state. Clearing
               // sCheckEscByte keeps that pass from taking it as an escape prefix.
               sCheckEscByte = false;

               sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_DLCI;
               break;

            case HSTI_MUX_DECODE_STATE_DLCI:
               sDlci = getDlci(data);
               // Only the address and type bytes feed the FCS. Data bytes do not, matching
               // muxEncodeFrame.
               calcfcs = muxUpdateFCS(calcfcs, data);
               sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_TYPE;

               /* an address byte with its high bit set gives a negative DLCI */
               if (sDlci < 0 || sDlci >= HSTI_MUX_MAX_DLCI_COUNT)
               {
                  sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_IDLE;
               }
               checkInput++;
               break;

            case HSTI_MUX_DECODE_STATE_TYPE:
               calcfcs = muxUpdateFCS(calcfcs, data);
               sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_DATA;
               checkInput++;
               break;

            case HSTI_MUX_DECODE_STATE_DATA:
               if (!isFrameFlagSeen)
               {
                  // Bytes beyond the buffer are dropped. The frame is still closed at the next
                  // flag and checked against the last byte kept.
                  if (sDecodeBufferLength >= HSTI_MUX_DECODEBUFFER_SIZE) {
                     Log.e(TAG, "Mux_DecodeFrame : Too many data (" + sDecodeBufferLength + ")");
                  } else {
                     DECODE_BUFFER[sDecodeBufferLength++] = data;
                  }
                  checkInput++;
               } else {
                  if (sDecodeBufferLength == 0) {
                     Log.e(TAG, "Mux_DecodeFrame : No FCS");
                  } else
                  {
                     // The last stored byte is the FCS, not payload.
                     sDecodeBufferLength--;
                     // calcfcs is a sign-extended byte, so -1 - calcfcs is its ones' complement in
                     // byte range. This is the same value the encoder sends as 0xff - fcs.
                     if (DECODE_BUFFER[sDecodeBufferLength] != -1 - calcfcs) {
                        Log.e(TAG, "Mux_DecodeFrame : Bad FCS " +  DECODE_BUFFER[sDecodeBufferLength] + " (" + (-1 - calcfcs) + ")" + calcfcs);
                     } else {
                        // The listener gets the shared decode buffer, which the next frame
                        // overwrites. A frame holding only an FCS byte dispatches length 0.
                        muxDecodeData(sDlci, DECODE_BUFFER, sDecodeBufferLength);
                     }
                  }
                  // checkInput is not advanced, so the closing flag is seen again in IDLE and can
                  // also open the next frame.
                  sDecodeState = HSTI_MUX_DECODE_STATE.HSTI_MUX_DECODE_STATE_IDLE;
               }

               break;

            default:
               Log.e(TAG, "invalid state");
               break;
         }
      }
   }




   /**
    * utility to read four little-endian bytes of an array of byte as an integer
    *
    * @param buffer The source bytes
    * @param pos The position in the source bytes to start from
    *
    * @return The value read as an integer
    *
    */
   public static int parseInt(byte[] buffer, int pos) {
      // Needs pos + 4 <= buffer.length, otherwise wrap throws IndexOutOfBoundsException. Example:
      // bytes 01 00 00 00 read as 1.
      ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, pos, 4);
      return byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
   }

   /**
    * utility to encode an array of integers into a Data Buffer
    *
    * @param values One or more integers to encode
    *
    * @return The values encoded as a ByteArray
    */
   public static byte[] intToByteArray(int... values)
   {
      // Four little-endian bytes per value, the inverse of parseInt, e.g. 258 becomes 02 01 00 00.
      // No values give an empty array.
      byte[] ret = new byte[values.length * 4];
      int i = 0;

      for (int v : values) {

         ret[i++] = (byte)(v & 0xff);
         ret[i++] = (byte)((v >> 8) & 0xff);
         ret[i++] = (byte)((v >> 16) & 0xff);
         ret[i++] = (byte)((v >> 24) & 0xff);
      }
      return ret;
   }

   /**
    * Escapes quotes and backslashes of a string
    *
    * @param in The string to encode
    *
    * @return The encoded string
    */
   public static String escape(String in)
   {
      // Example: a"b becomes a\"b. A null input throws NullPointerException.
      String out = "";

      for (int i=0; i<in.length(); i++)
      {
         if (in.charAt(i) == '"' || in.charAt(i) == '\\') {
            out += "\\";
         }
         out += in.charAt(i);
      }
      return out;
   }

   /**
    * Decodes a string with quotes and escape
    *
    * @param in The string to decode
    *
    * @return The decoded string
    */
   public static String unEscape(String in)
   {
      String out = "";

      for (int i=0; i<in.length(); i++)
      {
         // A backslash is dropped and the next char kept as is, so \" gives ". The input must not
         // end with a lone backslash, or charAt throws StringIndexOutOfBoundsException.
         if (in.charAt(i) == '\\')
         {
            i++;
         }
         out += in.charAt(i);
      }
      return out;
   }

   /**
    * finds with DLCI to dispatch the data to
    *
    * @return true if a listener is found, otherwise false
    */
   static boolean muxDecodeData(int dlci, byte[] buffer, int bufferLength)
   {
      boolean found = false;

      Log.e(TAG, "Mux_DecodeData from parrotMux");

      // dlci is already limited to 0 to 31 by the decoder before this is called.
      if (sListener[dlci] != null)
      {
         MuxDlciListener listener = sListener[dlci];
         listener.process(dlci, buffer, bufferLength);
         found = true;
      }

      return found;
   }

   /**
    * update the Frame Check Sequence
    */
   private static int muxUpdateFCS(int fcs, int data)
   {
      // The & 0xff keeps the index in 0 to 255 for sign-extended byte input. The cast makes the
      // result sign-extended as well.
      return (byte) CRC_TABLE[( fcs ^ data ) & 0xff];
   }

   /**
    * Writes one byte, escaping it when it is a frame flag or an escape char
    *
    * @return the number of bytes written
    */
   private static int muxEncodeByte(byte[] dst, int value, int index) {
      int returnValue = 0;

      // value comes from a byte and may be negative. 0x7E and 0x7D are positive, so the compare
      // still matches them.
      if((value == HSTI_MUX_FRAME_FLAG) || (value == HSTI_MUX_FRAME_ESC))/* If escape required */
      {
         dst[index] = HSTI_MUX_FRAME_ESC;/* Add escape char */
         index++;

         dst[index] = (byte)(value ^ HSTI_MUX_FRAME_ESC_BIT);
         returnValue += 2;
      }
      else
      {
         dst[index] = (byte)value;
         returnValue += 1;
      }
      return returnValue; /* No. bytes actually written. */
   }

   /**
    * Build a MUX frame with a Data, a Channel and a length
    *
    * @param src The source Data Buffer
    * @param srcLength The length of the Data Buffer
    * @param dst The destination Data Buffer
    * @param dlci the Data Link Connection Identifier (destination channel)
    *
    * @return The size of the new encoded data buffer
    */
   public static int muxEncodeFrame(byte[] src, int srcLength, byte[] dst, int dlci)
   {
      // dst must hold up to 2 * srcLength + 7 bytes: two flags and the type byte, plus the
      // address, each data byte and the FCS taking two bytes when escaped. A 64-byte payload can
      // need 135. The decoder keeps at most 64 payload bytes.
      int   cnt     = 0;
      int   i = 0;
      int   fcs = 0xff;
      byte  data;

      /* Frame flag */
      dst[cnt++] = HSTI_MUX_FRAME_FLAG;

      /* Address */
      data = makeAddress(dlci, HSTI_MUX_CR_BIT, HSTI_MUX_EA_BIT);
      fcs = muxUpdateFCS(fcs, data);
      cnt += muxEncodeByte(dst, data, cnt);

      /* Type */
      fcs = muxUpdateFCS(fcs, HSTI_MUX_TYPE_UIH);
      cnt += muxEncodeByte(dst, HSTI_MUX_TYPE_UIH, cnt);

      /* Data */
      for (i = 0; i < srcLength; ++i) {
         cnt += muxEncodeByte(dst, src[i], cnt);
      }
      // The ones' complement of the FCS in its low 8 bits, e.g. fcs 5 gives 0xFA. The decoder
      // checks against -1 - calcfcs, the same value.
      data = (byte)(0xff-fcs);
      cnt += muxEncodeByte( dst, data, cnt);

      /* Frame flag */
      dst[cnt++] =  HSTI_MUX_FRAME_FLAG;

      return cnt; /* Number of bytes in dst */
   }
}
