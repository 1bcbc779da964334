package frame;

import info.RawBytes;
import parser.ParserBase;

public class SentenceParser extends ParserBase {
	public byte[] markerTable=new byte[256];

	public SentenceParser() {
		super();
		buffer=new ParseBuffer(1024,200,6);
		markerTable['G']=1;
		markerTable['A']=1;
	 }
	
	@Override
	public int parse(Object o) {
		ParseBuffer b;
		byte[] tmp;
		int len;
		RawBytes rb=(RawBytes)o;
		b=buffer;
		if(b==null) return(-1);
		if(rb==null) return (-1);
		if(b.complete) {
			// copy out the whole sentence (including header, checksum, cr/lf)
			len=b.endPos-b.startPos;
			tmp=new byte[len];
			System.arraycopy(b.buffer,b.startPos,tmp,0,len);
			rb.data=tmp;
			buffer.complete=false;
			return(0);
		} else {
			advanceBuffer();
			return (-1);
		}
	}
	
	public int advanceBuffer() {
		ParseBuffer b=buffer;
		if(b==null) return -1;
		b.startPos++;
		b.endPos=b.startPos;
		b.headerFound=false;
		return 0;
	}
	
	@Override
	public boolean isDone() {
		ParseBuffer b;
		byte[] tmpBuf;
		int tmpStartPos,tmpPos,tmpEndPos,tmpLimit,tmpHeaderLen;
		b=buffer;
		if(b==null) return false;
		if(b.complete) return true;
		
		// first read in header from start - until we find complete header (ie. a $xxGGA line)
		while(true) {
			b=buffer;
			if(b==null) break;
			
			if(!b.headerFound) {
				tmpHeaderLen=b.headerLength;
				if(!hasEnoughData()) break;
				b=buffer;
				tmpBuf=b.buffer;
				tmpLimit=b.limit;
				tmpPos=b.startPos;
				while(tmpPos<(tmpLimit-tmpHeaderLen)) {
					if(tmpBuf[tmpPos]=='$') {
						int i=tmpPos+3;
						boolean good=true;
						while((i<(tmpPos+tmpHeaderLen))&&good){
							if(tmpBuf[i]<0||tmpBuf[i]>=markerTable.length){
								good=false;
							}else
							if(markerTable[tmpBuf[i]]==1) i++;
							else good=false;
						}
						if(i==(tmpPos+tmpHeaderLen)){
						// found a potential header
						b.headerFound=true;
						b.endPos=tmpPos+1;
							break;}
					} 

					tmpPos++;
					buffer.startPos++;
				}
				// no header in the buffered data
				if(!b.headerFound) break;
			}
			
			if(!hasEnoughData()) return false;
			b=buffer;
				if(b!=null) {
					
			// now read in until we find complete message ('*', checksum, cr/lf)
			tmpStartPos=b.startPos;
			tmpEndPos=b.endPos;
			tmpLimit=b.limit;
			tmpBuf=b.buffer;
			while(tmpLimit>tmpEndPos+4){
				if((tmpEndPos-tmpStartPos)>buffer.keepSize) {
					advanceBuffer();
					break;
				}
				if(tmpBuf[tmpEndPos]==('*')) {
						if(tmpBuf[tmpEndPos+3]=='\r'&&tmpBuf[tmpEndPos+4]=='\n'){
								// found end of sentence
								tmpEndPos+=5;
								b.complete=true;
								b.endPos=tmpEndPos;
								return true;
							}
						advanceBuffer();break;
			} else {
				b.endPos++;  // not the end marker -- keep scanning
				tmpEndPos=b.endPos;
			}
			
		}
		}
			b=buffer;
			if(b.endPos+5>=b.limit) return false;
	}
			
		return false;
	}
}
