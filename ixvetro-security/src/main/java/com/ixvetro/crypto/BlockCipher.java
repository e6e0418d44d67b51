package com.ixvetro.crypto;

/**
	A base class containing common functionality for all block cipher algorithms.
	*/
public abstract class BlockCipher extends CipherEngine {
/** The block size used by this cipher */
protected int blockSize2;
/** The padding mode used by this cipher */
protected PaddingMode padding;
/** An optionally loaded initialization vector for use in cipher block chaining mode */
protected byte[] iv;
/** The chaining block used in cipher block chaining mode */
private byte[] prevBlock;
/** The point the subclass has reached in setting up its key and IV */
protected CipherState state;

	/**
	Default constructor with a block size of zero.
	*/
	protected BlockCipher() {
		// A zero block size must be replaced by a subclass before any data is processed, since
		// every length check divides by it.
		this.blockSize2=0;
		// Mode 0 processes each block alone; any other value selects the chained loops.
		this.blockSize=0;
		this.padding=CipherState.NO_PADDING;
		}
/**
	Sets the block size to the specified value.
	@param blockSize The block size to set
	*/
	protected BlockCipher(int blockSize) {
		this.blockSize2=blockSize;
		this.blockSize=0;
		this.padding=CipherState.NO_PADDING;
		}
	/**
	Process the given blocks of data and remove the padding from the result if requested.
    * @param data A buffer containing the data.
    * @param offset the point from which to read data from "data".
    * @param length the number of bytes to read from "data"; must be a multiple of the block size.
    * @param paddingNeeded If true, the padding is removed from the result.
    * @return The processed data.
    * @exception CipherException if the length is not a multiple of the block size or the padding is invalid
    */
public byte[] decrypt(byte[] data,int offset,int length,boolean paddingNeeded) throws CipherException
	{
	beginDecryption();
	if ((length%blockSize2)!=0) throw new CipherException("Data size is not a multiple of block size");
	// The output is as long as the input. Unpadding may shorten it, e.g. 16 bytes ending in three
	// 0x03 bytes give 13.
	byte[] r=new byte[length];
	decryptBlocks(data,offset,length,r,0);
	if (paddingNeeded) return unpad(padding,blockSize2,r);
	return r;
	}
    /**
    * Process whole blocks of data into the given output buffer.
    * @param indata the buffer to read the data from
    * @param inoffset the place to start in the input buffer
    * @param len the number of bytes to process; must be a multiple of the block size
    * @param out the buffer to write the processed data
    * @param outoffset The point in the output buffer to start writing data.
    * @exception CipherException if the length is not a multiple of the block size
    */
public void decryptBlocks(byte[] indata,int inoffset,int len,byte[] out,int outoffset) throws CipherException
	{
	beginDecryption();
	// For example, with 8-byte blocks a length of 20 is rejected before any block is processed.
	if ((len%blockSize2)!=0) throw new CipherException("Data size is not a multiple of block size");
	// Without cipher block chaining, process each block on its own.
	if (blockSize==0)
		{
		int start,end;
		start=inoffset; end=start+len;
		while(start<end)
			{
			decryptBlock(indata,start,out,outoffset);
			start+=blockSize2;
			outoffset+=blockSize2;
			}
		}
	else
		{
		// cipher block chaining
		int start,end;
		start=inoffset; end=start+len;
		while(start<end)
			{
			int x;
			// Each output block is XORed with the chaining block. The chaining block then takes
			// this input block, so prevBlock must be set through setIV before this mode is used.
			decryptBlock(indata,start,out,outoffset);
			// xor the result with the chaining block
			for(x=0; x<blockSize2; x++)
			out[outoffset+x]=(byte)(out[outoffset+x]^prevBlock[x]);
			System.arraycopy(indata,start,prevBlock,0,blockSize2);
			start+=blockSize2;
			outoffset+=blockSize2;
			}
		}
	}
    /**
    * Process a single block of data.
    * @param indata the buffer to read the block from
    * @param inoffset the point from which to read the block
    * @param out the buffer to write the processed block
    * @param outoffset The point in the output buffer to start writing data.
    * @exception CipherException if the block can not be processed
    */
     protected abstract void decryptBlock(byte[] indata,int inoffset,byte[] out,int outoffset) throws CipherException;
	/**
	Pad the given data if requested and process it.
    * @param data A buffer containing the data.
    * @param offset the point from which to read data from "data".
    * @param length the number of bytes to read from "data".  Without padding this must be a multiple of the block size.
    * @param paddingNeeded If true, padding is added to the data before it is processed.
    * @return The processed data.
    * @exception CipherException if the length is not a multiple of the block size or the padding can not be added
    * @see #encryptBlocks(byte[], int, int, byte[], int)
    */
public byte[] encrypt(byte[] data,int offset,int length,boolean paddingNeeded) throws CipherException
	{
	byte[] r;
	beginEncryption();
	byte[] indata;
	if (paddingNeeded) {
		// The padded copy starts at index 0, so offset and length are reset to describe it.
		indata=pad(padding,blockSize2,data,offset,length);
		offset=0;
		length=indata.length;
		}
	else {
		indata=data;
	// Without padding the caller must supply whole blocks.
	if ((length%blockSize2)!=0) throw new CipherException("Data size is not a multiple of block size");
		}
	// With 8-byte blocks and PKCS5 padding, 13 input bytes give 16 output bytes.
	r=new byte[length];
	encryptBlocks(indata,offset,length,r,0);
	return r;
	}
    /**
    * Process whole blocks of data into the given output buffer.
    * @param indata the buffer to read the data from
    * @param inoffset the place to start in the input buffer
    * @param len the number of bytes to process; must be a multiple of the block size
    * @param out the buffer to write the processed data
    * @param outoffset The point in the output buffer to start writing data.
    * @exception CipherException if the length is not a multiple of the block size
    * @see #decryptBlocks(byte[], int, int, byte[], int)
    */
public void encryptBlocks(byte[] indata,int inoffset,int len,byte[] out,int outoffset) throws CipherException
	{		
	beginEncryption();
	if ((len%blockSize2)!=0) throw new CipherException("Data size is not a multiple of block size");
	// Without cipher block chaining, process each block on its own.
	if (blockSize==0)
		{
		int start,end;
		start=inoffset; end=start+len;
		while(start<end)
			{
			encryptBlock(indata,start,out,outoffset);				
			start+=blockSize2;
			outoffset+=blockSize2;
			}
		}
	else
		{
		// cipher block chaining
		int start,end;
		start=inoffset; end=start+len;
		while(start<end)
			{
			// The input block is XORed into prevBlock in place, that buffer is processed, and the
			// output becomes the next chaining block.
			int x;
			// xor the text
			for(x=0; x<blockSize2; x++)
			prevBlock[x]=(byte)(prevBlock[x]^indata[inoffset+x]);
			encryptBlock(prevBlock,0,out,outoffset);				
			System.arraycopy(out,outoffset,prevBlock,0,blockSize2);
			start+=blockSize2;
			// inoffset moves with start because the XOR above reads through inoffset.
			inoffset+=blockSize2;
			outoffset+=blockSize2;		
			}
		}
	}
    /**
    * Process a single block of data.
    * @param indata the buffer to read the block from
    * @param inoffset the point from which to read the block
    * @param out the buffer to write the processed block
    * @param outoffset The point in the output buffer to start writing data.
    * @exception CipherException if the block can not be processed
    */
     protected abstract void encryptBlock(byte[] indata,int inoffset,byte[] out,int outoffset) throws CipherException;

	/**
	Reset the cipher engine.
	*/
public void reset() {
	super.reset();
	}
	/**
	Return the block size of this cipher.
	*/
public final int getBlockSize() {
	return blockSize2;
	}
	/**
	Return a copy of the initialization vector, or null if none is set.
	*/
public final byte[]  getIV()  {
	// A clone is returned so callers cannot alter the IV in use.
	if (iv==null) return(null);
	else return((byte[])iv.clone());
	}

/**
 * Restores the chaining block to the IV. Nothing happens when either is unset.
 */
final void resetChain() {
	if (iv!=null && prevBlock!=null)
	System.arraycopy(iv,0,prevBlock,0,iv.length);
	}
/**
	Return a copy of the given data with padding added when the padding mode requires it.  Without padding,
	the data length must be a multiple of the block size.
	@param pm The padding mode
	@param blockSize1 The block size of this type of encryption
	@param data The data to perform the padding on
	@param offset The offset at which the data begins
	@param length The number of bytes of data
	@exception CipherException if the block size is out of range or the data length is not a multiple of the block size
*/
static byte[] pad(PaddingMode pm,int blockSize1,byte[] data,int offset,int length) throws CipherException
	{
	if (pm==CipherState.PKCS5_PADDING)
		{
		// The pad count is stored as a byte value, so the block size is bounded to fit it.
		if (blockSize1<0 || blockSize1>255) throw new CipherException("Block size has to be between 0 and 255");
		// With block size 8 and length 13, 13 % 8 = 5, so 3 bytes of value 3 are added. With
		// length 16 a full block of eight 8s is added.
		byte paddingsize=(byte)(blockSize1-length%blockSize1);
		int total=length+paddingsize;
		byte[] outdata=new byte[total];
		System.arraycopy(data,offset,outdata,0,length);
		for(int i=length; i<total;i++)
			outdata[i]=paddingsize;
		return(outdata);
		}
	else
		{
		if ((length%blockSize1)!=0) throw new CipherException("Data size is not a multiple of block size");
		// The caller's own array is returned, not a copy, when it is used whole.
		if (offset==0 && length==data.length) return(data);
		byte[] inb=new byte[length];
		System.arraycopy(data,offset,inb,0,length);
		return(inb);
		}
	}
/**
	Remove the padding from the given data when the padding mode requires it.  Without padding,
	the data length must be a multiple of the block size.
	@param pm The padding mode
	@param blockSize1 The block size of this type of encryption
	@param data The data to remove the padding from
	@exception CipherException if the padding is invalid or the data length is not a multiple of the block size
*/
static byte[] unpad(PaddingMode pm,int blockSize1,byte[] data) throws CipherException {
	if (pm==CipherState.PKCS5_PADDING)
		{
		// The last byte, read unsigned, gives the number of pad bytes.
		int paddingsize=data[data.length-1]&0xFF;
		if (paddingsize>data.length) throw new CipherException("Invalid padding string (or incorrect password)");
		// Every pad byte must equal the count. A mismatch usually comes from decrypting with the
		// wrong key, hence the message.
		for (int i=data.length-paddingsize; i<data.length; i++)
			if (data[i]!=paddingsize) throw new CipherException("Invalid padding string (or incorrect password)");
		byte[] smalldata=new byte[data.length-paddingsize];
		System.arraycopy(data,0,smalldata,0,smalldata.length);
		return(smalldata);
		}
	else
		{
		if ((data.length%blockSize1)!=0) throw new CipherException("Data size is not a multiple of block size");
		// The same array is returned, not a copy.
		return(data);
		}
	}
/**
	Set the initialization vector.  A null value clears it.
* @param iv2 The initialization vector; its length must equal the block size
* @exception CipherException if the length is not equal to the block size
	*/
public void setIV(byte[] iv2) throws CipherException
	{
	if (iv2!=null) {
		if (iv2.length!=blockSize2)
		throw new CipherException("IV length is not equal to block size");
		// The IV is copied so the caller's array can change without effect. The chaining buffer is
		// reused when it has the right size, otherwise it is a second copy, so chaining starts
		// from the IV either way.
		iv=(byte[])iv2.clone();
	if (prevBlock!=null && prevBlock.length==blockSize2)
		System.arraycopy(iv,0,prevBlock,0,iv.length);
	else
		prevBlock=(byte[])iv2.clone();
		}
	else {
		// Clearing the IV also drops the chaining block, so the chained loops cannot run until a
		// new IV is set.
		iv=null;
		prevBlock=null;
		}
	clearOperation();	
	}
}
