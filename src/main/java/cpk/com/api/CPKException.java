/*
 * Checked exception that carries an integer error code alongside the usual message and cause, plus
 * a lookup that turns a numeric code into a Chinese description. Every constructor leaves the code
 * at 0, so callers set it with setErrcode after construction and read it back with getErrcode.
 * getMessage(int) ignores that field and describes whatever code it is given, so to describe the
 * stored code, pass getErrcode() to it. The codes are grouped by thousands, from smart-card
 * commands and devices through passwords, files, keys and licences to the CPK, big-integer and
 * elliptic-curve errors, and they include the 11001 that CPKApi.EncryptFile returns.
 */
package cpk.com.api;

/**
 * CPK异常类 
 * 
 *  
 */
public class CPKException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible between compilations of this
	 * class.
	 */
	private static final long serialVersionUID = 20120206L;
	/**
	 * The default 0 matches no case below, so an unset code is described by the default text as
	 * "其它类型错误(0)".
	 */
	private int errcode = 0;

	public CPKException() {
	    super();
	}

	public CPKException(String message) {
	    super(message);
	}

	public CPKException(Throwable cause) {
	    super(cause);
	}

	public CPKException(String message, Throwable cause) {
	    super(message, cause);
	}

	public int getErrcode() {
	    return errcode;
	}

	public void setErrcode(int errcode) {
	    this.errcode = errcode;
	}

	/**
	 * This overloads Throwable.getMessage() rather than overriding it, so the no-argument
	 * getMessage() still returns the constructor's message.
	 */
	public String getMessage(int errcode) {
		String message = null;
		switch (errcode) {
		// The 1xxx block jumps from 1004 to 1006, so 1005 has no entry of its own and falls
		// through to default.
		case 1001:
			message = "命令类别错误"; break;
		case 1002:
			message = "命令指令错误"; break;
		case 1003:
			message = "COS读取数据失败"; break;
		case 1004:
			message = "COS写数据失败"; break;
		case 1006:
			message = "芯片空间不足"; break;
		case 1007:
			message = "命令参数错误"; break;
		case 1008:
			message = "智能卡被锁定"; break;
		case 1009:
			message = "使用条件不满足"; break;
		case 1010:
			message = "数组越界"; break;
		case 1011:
			message = "数据域参数错误"; break;
		case 1012:
			message = "不满足安全状态"; break;
		case 1013:
			message = "数据通讯错误"; break;
		case 1014:
			message = "外部认证失败"; break;
		case 1015:
			message = "安全报文数据项不正确或MAC错误"; break;
		case 1016:
			// 1016 shares its text with 12003, and 4002 is close to 11007, so only the number
			// tells which layer reported the error.
			message = "数据长度错误"; break;
		case 1017:
			message = "未取随机数"; break;
		case 1018:
			message = "缓冲区不足"; break;
		case 1019:
			message = "命令中期待返回长度错误"; break;
	
		case 2000:
			message = "设备未找到"; break;
		case 2001:
			message = "打开设备失败"; break;
		case 2002:
			message = "设备关闭失败"; break;
		case 2003:
			message = "设备未打开"; break;
		case 2004:
			message = "连接读卡器失败"; break;
	
		case 3001:
			message = "口令类型错误"; break;
		case 3002:
			message = "口令错误，未通过验证"; break;
		case 3003:
			message = "口令长度错误，应该为8～16字节"; break;
		case 3004:
			message = "口令被锁定"; break;
	
		case 4001:
			message = "文件不存在"; break;
		case 4002:
			message = "文件已存在"; break;
		case 4003:
			message = "文件类型错"; break;
		case 4004:
			message = "文件偏移错"; break;
		case 4005:
			message = "已达文件最大数"; break;
		case 4006:
			message = "文件控制信息错误"; break;
		case 4007:
			message = "文件标识与文件类型不匹配"; break;
		case 4008:
			message = "数据超过文件设定长度"; break;
		case 4009:
			message = "分配的空间不足"; break;
		case 4010:
			message = "文件名错误"; break;
		
		case 5001:
			message = "密钥不匹配"; break;
		case 5002:
			message = "密钥长度错"; break;
		case 5003:
			message = "密钥序号错"; break;
		case 5004:
			message = "密钥不存在"; break;
		case 5005:
			message = "随机数长度错误"; break;		
		// 5101 belongs to the key block by number but describes a signature-length error.
		case 5101:
			message = "签名内容长度错"; break;
	
		case 6001:
			message = "没有授权"; break;
		case 6002:
			message = "授权过期"; break;
		case 6003:
			message = "授权超过续费周期";break;
		
		case 7001:
			message = "TF Card没有找到"; break;
		case 7002:
			message = "TF Card未初始化"; break;
		case 7003:
			message = "TF Card写错误"; break;
		case 7004:
			message = "TF Card读错误"; break;
		case 7005:
			message = "TF Card超时"; break;
			
		// CPKApi.EncryptFile returns this value itself when its two ID lists differ in size.
		case 11001:
			message = "参数无效"; break;
		case 11002:
			message = "无效证书"; break;
		case 11003:
			message = "公钥矩阵不匹配"; break;
		case 11004:
			message = "算法无效"; break;
		case 11005:
			message = "无效密文数据"; break;
		case 11006:
			message = "打开文件失败"; break;
		case 11007:
			message = "文件已经存在"; break;
		case 11008:
			message = "矩阵文件不存在"; break;
		case 11009:
			message = "删除文件错误"; break;
		case 11010:
			message = "文件重命名错误"; break;
		
		case 12001:
			message = "申请内存失败"; break;
		case 12002:
			message = "CPK版本错误"; break;
		case 12003:
			message = "数据长度错误"; break;
		case 12004:
			message = "摘要信息长度错误"; break;
		case 12005:
			message = "格式转换错误"; break;
		case 12006:
			message = "消息码认证失败"; break;
		case 12007:
			message = "新建证书结构对象失败"; break;
		case 12008:
			message = "内存溢出或分配的内存太小"; break;
		
		case 13001:
			message = "得到映射算法错误";break;
		case 13002:
			message = "得到私钥失败";break;
		case 13003:
			message = "得到加密算法错误";break;
		case 13004:
			message = "得到交换密钥失败";break;
		
		case 14001:
			message = "数字摘要运算错误"; break;
		case 14002:
			message = "加密失败"; break;
		case 14003:
			message = "解密失败"; break;
		case 14004:
			message = "签名失败"; break;
		case 14005:
			message = "验证签名失败"; break;
		case 14006:
			message = "伴随公钥错误"; break;
		case 14007:
			message = "伴随签名验证失败"; break;
		case 14008:
			message = "非指定的收件人"; break;
		case 14009:
			message = "矩阵标识错误"; break;
		case 14010:
			message = "加密文件版本错误"; break;
		
		case 15001:
			message = "大整数类型转换错误"; break;
		case 15002:
			message = "新建大整数失败"; break;
		case 15003:
			message = "生成随机大整数失败"; break;
		case 15004:
			message = "大整数求逆失败"; break;
				
		case 16001:
			message = "椭圆曲线点格式错误"; break;
		case 16002:
			message = "椭圆曲线点格式转换失败"; break;
		case 16003:
			message = "新建椭圆曲线点失败"; break;
		case 16004:
			message = "点乘失败"; break;
		case 16005:
			message = "得到order失败"; break;
		case 16006:
			message = "得到EC_GROUP错误"; break;
		case 16007:
			message = "新建椭圆曲线KEY失败"; break;
		case 16008:
			message = "EC_KEY参数设置失败"; break;
		case 16009:
			message = "EC_DSA签名长度错误"; break;
		case 16010:
			message = "椭圆曲线不同"; break;
		default:
			// Any code without a case is put into the text, so 1005 yields "其它类型错误(1005)". The
			// method therefore never returns null.
			message = String.format("其它类型错误(%d)", errcode);
		}
		return message;
	}

}
