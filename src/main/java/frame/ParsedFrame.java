package frame;

public class ParsedFrame {
	public String label,value;
	public String prefix, suffix;
	public byte[] payload,extra;
}
