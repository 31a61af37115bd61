// Stand-in for the core chat SDK's picture message (cn.xiaoneng.coreapi), which can't be had here:
// only the fields that the picture screens set.
package cn.xiaoneng.coreapi;

public class PictureMessageBody {

	public String picturelocal;
	public String picturethumblocal;
	public int isemotion;
}
