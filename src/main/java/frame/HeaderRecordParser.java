/*
 * Extracts device identity records from a byte stream. isDone scans the shared ParseBuffer for a
 * '#' followed by marker letters, then for a '*' with CR LF nine and ten bytes later, and marks
 * startPos..endPos complete. parse splits that span on commas and fills the DeviceInfo. Callers
 * must get true from isDone before parse, which clears complete.
 */
package frame;

import info.DeviceInfo;
import parser.ParserBase;

public class HeaderRecordParser extends ParserBase {
	public byte[] markerTable=new byte[256];

	public HeaderRecordParser() {
		super();
		buffer=new ParseBuffer(1024,260,9);
		// After the '#', only letters flagged 1 here are accepted as header bytes.
		markerTable['#']=1;markerTable['V']=1;markerTable['E']=1;
		markerTable['R']=1;markerTable['S']=1;markerTable['I']=1;
		markerTable['O']=1;markerTable['N']=1;markerTable['A']=1;
	 }
	
	@Override
	public int parse(Object o) {
		ParseBuffer b;
		DeviceInfo devStr=(DeviceInfo)o;
		String str,suffix;
		String fields[],tmpfields[],devIdStr;
		b=buffer;
		if(b==null) return(-1);
		if(devStr==null) return (-1);
		if(b.complete) {
			str=new String(b.buffer,b.startPos,b.endPos-b.startPos);
			fields=str.split(",");
			if(fields==null) return -1; // invalid data
			if(fields.length<14) return -1;  // invalid data
			// Field 12 with quotes stripped must hold product and serial joined by '-', e.g.
			// "AB12-0042" gives productNumber AB12 and serialNumber 0042. Parts after a second '-'
			// are ignored. Field 13 becomes effuseId.
			devIdStr=fields[12].replace("\"", "");
			suffix=fields[13].replace("\"","");
			tmpfields=devIdStr.split("-");
			if(tmpfields==null||tmpfields.length<2) return -1; // invalid data
			devStr.productNumber=tmpfields[0];
			devStr.serialNumber=tmpfields[1];
			devStr.effuseId=suffix;
			buffer.complete=false;
			
			return(0);
		} else {
			// With no complete record, one byte is dropped so the next header search starts later.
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
		
		// first read in header from start - until we find complete header ('#' followed by marker letters)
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
				// The scan stops headerLength bytes before limit so the letter check never reads
				// past buffered data. Each rejected byte also advances startPos, which discards
				// it.
				while(tmpPos<(tmpLimit-tmpHeaderLen)) {
					
					if(tmpBuf[tmpPos]=='#') {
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
					
			// now read in trailer until we find complete message (a '*' and 8 byte checksum prior to the cr/lf markers)
			tmpStartPos=b.startPos;
			tmpEndPos=b.endPos;
			tmpLimit=b.limit;
			tmpBuf=b.buffer;
			// The loop keeps ten bytes beyond the current position so the CR LF check at +9 and
			// +10 stays below limit.
			while(tmpLimit>tmpEndPos+10){
				if((tmpEndPos-tmpStartPos)>buffer.keepSize) {
					advanceBuffer(); break;
				}
				if(tmpBuf[tmpEndPos]==('*')) {
					if(tmpBuf[tmpEndPos+9]=='\r'&&tmpBuf[tmpEndPos+10]=='\n'){
							// endPos moves past the '*', the eight checksum bytes and CR LF, e.g.
							// a '*' at 50 gives endPos 61.
							tmpEndPos+=11;
							b.complete=true;
							b.endPos=tmpEndPos;
							return true;
					}
					// A '*' without CR LF at those offsets rejects this header, and the search
					// restarts one byte later.
					advanceBuffer();break;
				}
				b.endPos++;
				tmpEndPos++;
			}
		}
			b=buffer;
		} while((b.endPos+10)<b.limit);
			
		return false;
	}
}
