package frame;

import app.util.LogUtil2;
import info.AuthInfo;
import parser.ParserBase;

public class CsvRecordParser extends ParserBase {
	public byte[] markerTable=new byte[256];

	public CsvRecordParser() {
		super();
		buffer=new ParseBuffer(1024,260,7);
		markerTable['T']=1;markerTable['P']=1; markerTable['A']=1;
		markerTable['U']=1;markerTable['H']=1;
	 }
	
	@Override
	public int parse(Object o) {
		ParseBuffer b;
		AuthInfo auth=(AuthInfo)o;
		int dataLen,method,keyId;
		String header,dataHex;
		String fields[];
		b=buffer;
		if(b==null) return(-1);
		if(auth==null) return (-1);
		if(b.complete) {
			header=new String(b.buffer,b.startPos,b.endPos-b.startPos);

			fields=header.split(",");
			if(fields==null) return -1; // invalid data
			if(fields.length<6) return -1;  // invalid data
			
			auth.header=fields[0];
			auth.version=fields[1];

			try {
		     method=Integer.parseInt(fields[2]);
		     if(method<0) return -1;
		     auth.method=method;

			 keyId=Integer.parseInt(fields[3]);
			 if(keyId<0) return -1;
			 auth.keyId=keyId;

			 dataLen=Integer.parseInt(fields[4]);
			} catch(NumberFormatException e) {
				return -1;  // invalid data
			}
			 if(dataLen<0) return -1;  // invalid data
			 dataHex=fields[5];

			  auth.dataLen=dataLen;
				// check length of datahex is at least the data len field
				if(dataHex.length()<dataLen) {
					LogUtil2.log(this,"TPAuth dataHex size error ");
					return -1;
				}
				auth.hexData=dataHex.substring(0,dataLen);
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
		
		// first read in header from start - until we find complete header ('$' followed by marker letters)
		do {
			b=buffer;
			if(b==null) return false;
			
			if(!b.headerFound) {
				tmpHeaderLen=b.headerLength;
				if(!hasEnoughData()) return false;
				b=buffer;
				tmpBuf=b.buffer;
				tmpLimit=b.limit;
				tmpPos=b.startPos;
				while(tmpPos<(tmpLimit-tmpHeaderLen)) {
					
					if(tmpBuf[tmpPos]=='$') {
						// check the rest of the header bytes are marker letters
						int i=tmpPos+1;
						boolean good=true;
						while((i<(tmpPos+tmpHeaderLen))&&good){
							if(tmpBuf[i]<0||tmpBuf[i]>=markerTable.length)good=false;
							else 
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
				if(!b.headerFound) return false;
			}
			
			if(!hasEnoughData()) return false;
			b=buffer;
				if(b!=null) {
					
			// now read in until we find complete message (ends with cr/lf, no crc)
			tmpStartPos=b.startPos;
			tmpEndPos=b.endPos;
			tmpLimit=b.limit;
			tmpBuf=b.buffer;
			while(tmpLimit>tmpEndPos+1){
				if(tmpBuf[tmpEndPos]==('\r')) {
						if(tmpBuf[tmpEndPos+1]=='\n'){
							b.complete=true;
							tmpEndPos++;
							b.endPos=tmpEndPos;
							return true;
						}
						advanceBuffer(); break;
				}
				if((tmpEndPos-tmpStartPos)>buffer.keepSize) {
					advanceBuffer(); break;
				}
				b.endPos++;
				tmpEndPos++;
			}
		}
			b=buffer;
		} while((b.endPos+1)<b.limit);
			
		return false;
	}
}
