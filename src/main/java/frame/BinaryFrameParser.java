package frame;

import info.CertBytes;
import parser.ParserBase;

public class BinaryFrameParser extends ParserBase {

	public BinaryFrameParser() {
		super();
		buffer=new ParseBuffer(1024,100,4);
	 }
	
	@Override
	public int parse(Object o) {
		ParseBuffer b;
		byte[] tmp;
		CertBytes cb=(CertBytes)o;
		b=buffer;
		if(b==null) return(-1);
		if(cb==null) return (-1);
		if(b.complete) {
			// skip the first 28 bytes, keep the rest of the message
			tmp=new byte[48];
			System.arraycopy(b.buffer,b.startPos+28,tmp,0,b.endPos-b.startPos-28);
			cb.data=tmp;
			buffer.complete=false;
			return(0);
		} else {
			// drop one byte and search for the header again
			b.startPos++;
			b.endPos=b.startPos;
			b.headerFound=false;
			return (-1);
		}
	}
	
	@Override
	public boolean isDone() {
		ParseBuffer b;
		byte[] buf;
		int pos,endPos,limit,headerLen;
		b=buffer;
		if(b==null) return false;
		if(b.complete) return true;
		// first read in header from start - until we find complete header
		while(b!=null) {
			
			if(!b.headerFound) {
				headerLen=b.headerLength;
				if(!hasEnoughData()) return false;
				b=buffer;
				buf=b.buffer;
				limit=b.limit;
				pos=b.startPos;
				while(pos<(limit-headerLen)){
					// sync bytes 0xAA 0x44 0x12 0x1C
					if(buf[pos]==(byte)0xAA&&buf[pos+1]==0x44&&buf[pos+2]==0x12&&buf[pos+3]==0x1C) {
						// found header
						b.headerFound=true;
						b.endPos=pos+76;  // fixed message length
						break;
					}
					pos++;
					buffer.startPos++;
				}
				if(!b.headerFound) return false;
			}
			if(!hasEnoughData()) return false;
			b=buffer;
			if(b!=null) {
			// now wait until the whole message is buffered
			endPos=b.endPos;
			limit=b.limit;
			if(limit>endPos) {
				b.complete=true;
				return true;
			}
			}return false;
		}
			
		return false;
	}
}
