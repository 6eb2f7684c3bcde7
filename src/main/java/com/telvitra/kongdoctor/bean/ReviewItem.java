package com.telvitra.kongdoctor.bean;

public class ReviewItem {
	//：[{rate: 4,content: '上门很及时，感觉不错'}]
	public int rate;
	public String content;
}
