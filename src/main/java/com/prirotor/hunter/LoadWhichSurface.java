/*
 * Reads a nested XML condition tree (cpuCoresNum, sdkVersion, productModel, channelId,
 * subChanelId, appVersion, each carrying its value in its first attribute) into lists of maps,
 * then decides whether a device's six values pass that tree. getConditionList builds the tree with
 * a pull parser, keeping the open branch of each level in fields between parse events;
 * isUserOpenGL takes the returned list and walks it one level at a time. At each level the list
 * holds one map per child value, leading to the next level, plus one map from the tag name to all
 * sibling values. The walk checks membership in the second kind and then descends through the
 * first. A value with nothing configured beneath it passes every lower condition.
 */
package com.prirotor.hunter;

import android.util.Xml;

import com.prirotor.hunter.update.Api;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 加载的是SurfaceView还是TextureView
 */

/**
 * @see:--between #start and #end----------------
 * 1.里面是一对多关系，中间的具体条件（Condition Content）：N:0--N:1--N:N:N:N:N
 * 2.同级结点（Node）属于OR关系，各个Condition Content属于AND关系,即：
 *   <sdkVersion value="15">
 *   <sdkVersion value="16">
 * 3.同一Condition Name属于OR关系,即：
 *  <productModel value="BV230">
 *  <productModel value="BV23491">
 * 4.同一Condition Name下多个Condition Content属于AND关系,即：
 * <channelId value="channelA">
 * <subChanelId value="dev">
 * 5.如果某结点未配置则其下的所有结点默认该条件都满足，即：
 * <cpuCoresNum value="2">
 * <sdkVersion value="15">
 * <productModel value="ZTE U956">
 * <channelId value="channelA">
 * <subChanelId value="dev">
 * <appVersion value="1.0">
 * 这一条只需满足某条App的渠道、渠道号、版本就开启，其余条件默认满足，
 * 即任何品牌、OS、核心、机型满足，开启。
 * ----------------------------------------------end
 */
 public class LoadWhichSurface {

    /**
     * Values of the tags seen so far at each level, in document order. Each list except cpuList is
     * replaced when its parent tag starts, so it collects only one parent's children. cpuList is
     * created at document start and gathers every cpuCoresNum value.
     */
    private List<String> cpuList;
    private List<String> sdkVersionList;
    private List<String> productModelList;
    private List<String> channelIdList;
    private List<String> subChannelIdList;
    private List<String> appVersionList;

    /**
     * Per-level result lists for the open branch. Each gets one map per child value that had
     * children of its own (value to next level's list), then, at the parent's end tag, a final map
     * from the child tag name to all child values.
     */
    private List<Map<String, List<?>>> listModel;
    private List<Map<String, List<?>>> listChannelId;
    private List<Map<String, List<?>>> listSubChannelId;
    /**
     * Typed with List<String> values because appVersion is the deepest level, so its only entry is
     * the name-to-values map.
     */
    private List<Map<String, List<String>>> listAppVersion;
    private List<Map<String, List<?>>> listSdkVersion;
    /**
     * Top-level result, created at START_DOCUMENT and returned. It holds one map per cpuCoresNum
     * value that had children, then a last map from "cpuCoresNum" to all values.
     */
    private List<Map<String, List<?>>> list;
    
    /**
     * Parses the whole stream and closes it when parsing finishes; parser and I/O errors go to the
     * caller. Tags must nest in the fixed order cpuCoresNum, sdkVersion, productModel, channelId,
     * subChanelId, appVersion. Each start tag adds to a list that only its parent's start tag
     * creates, so a level opened without its parent finds a null list or one left from an earlier
     * branch.
     */
    public List<Map<String, List<?>>> getConditionList(InputStream in) throws Exception{
        //将XML文件转换为输入流，这里InputStream为输入流。并对其进行解析
        XmlPullParser parser = Xml.newPullParser();
        // The given encoding is used to decode the stream rather than one detected from the XML
        // itself.
        parser.setInput(in,"UTF-8");
        int eventType = parser.getEventType();

        //各层结点当前的属性值
        String cpuCoresNumAttrValue = null;
        // Each variable holds the value of the most recent tag at its level. A child's end tag
        // always comes before its parent's, so the parent's variable still has the parent's value
        // when its end tag uses it as a map key.
        String sdkVersionAttrValue = null;
        String ProductModelAttrValue = null;
        String ChannelIdAttrValue = null;
        String SubChannelIdAttrValue = null;
        
        //外部配置文件<config>全部XML数据映射到这个List里面
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    // Starting a document drops any tree built by an earlier call on this
                    // instance.
                    list = new ArrayList<Map<String, List<?>>>();
                    cpuList = new ArrayList<String>();
                    break;
                case XmlPullParser.START_TAG:
                    Api.Log("START_TAG");
                    // 判断如果起始标签为cpuCoresNum let's do that
                    if ("cpuCoresNum".equals(parser.getName())) {
                        // The value is read by position, not by attribute name, so it must be the
                        // tag's first attribute.
                        cpuCoresNumAttrValue = parser.getAttributeValue(0);
                        Api.Log("cpuCoresNumAttrValue:" + cpuCoresNumAttrValue);
                        cpuList.add(cpuCoresNumAttrValue);//add the mapKey, carry value, and reset it
                        // Opening a cpuCoresNum starts empty collections for its sdkVersion
                        // children only; deeper levels are reset when their own parent opens.
                        sdkVersionList = new ArrayList<String>();
                        listSdkVersion = new ArrayList<Map<String, List<?>>>();
                    }else if("sdkVersion".equals(parser.getName())){
                        sdkVersionAttrValue = parser.getAttributeValue(0);
                        Api.Log("sdkVersionAttrValue:" + sdkVersionAttrValue);
                        sdkVersionList.add(sdkVersionAttrValue);
                        productModelList = new ArrayList<String>();
                        listModel = new ArrayList<Map<String, List<?>>>();
                    }else if("productModel".equals(parser.getName())){
                        ProductModelAttrValue = parser.getAttributeValue(0);
                        Api.Log("ProductModelAttrValue:" + ProductModelAttrValue);
                        productModelList.add(ProductModelAttrValue);
                        channelIdList = new ArrayList<String>();
                        listChannelId = new ArrayList<Map<String, List<?>>>();
                    }else if("channelId".equals(parser.getName())){
                        ChannelIdAttrValue = parser.getAttributeValue(0);
                        Api.Log("ChannelIdAttrValue:" + ChannelIdAttrValue);
                        channelIdList.add(ChannelIdAttrValue);
                        subChannelIdList = new ArrayList<String>();
                        listSubChannelId = new ArrayList<Map<String, List<?>>>();
                    }else if("subChanelId".equals(parser.getName())){
                        SubChannelIdAttrValue = parser.getAttributeValue(0);
                        Api.Log("SubChannelIdAttrValue:" + SubChannelIdAttrValue);
                        subChannelIdList.add(SubChannelIdAttrValue);
                        appVersionList = new ArrayList<String>();
                        listAppVersion = new ArrayList<Map<String, List<String>>>();
                    }else if("appVersion".equals(parser.getName())){
                        // appVersion is the deepest level, so no child collections are reset here.
                        String AppVersionAttrValue = parser.getAttributeValue(0);
                        Api.Log("AppVersionAttrValue:" + AppVersionAttrValue);
                        appVersionList.add(AppVersionAttrValue);
                        Api.Log("appVersionList:" + appVersionList.size());
                    }else {
                  	  // Other tags, <config> among them, are ignored; this break leaves the switch
                  	  // just as the one below does.
                  	  break;
                    }
                    
                    break;
                case XmlPullParser.END_TAG:
                    Api.Log("END_TAG");
                    // 判断如果结束标签为cpuCoresNum let's do that
                    if ("cpuCoresNum".equals(parser.getName())) {
                        // Example: <cpuCoresNum value="4"><sdkVersion value="19"/></cpuCoresNum>
                        // gives sdkVersionList [19] and no entry keyed 19, because 19 had no
                        // children. listSdkVersion becomes [{sdkVersion=[19]}] and list gets
                        // {4=[{sdkVersion=[19]}]}.
                        if(sdkVersionList != null && sdkVersionList.size()>0){
                	    	Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
	                        tmpMap.put("sdkVersion", sdkVersionList);
	                        listSdkVersion.add(tmpMap);
                        }

                        // A cpuCoresNum with no sdkVersion children adds nothing here. Its value
                        // still reaches cpuList, and that is how isUserOpenGL learns that every
                        // lower condition passes for it.
                        if(listSdkVersion != null && listSdkVersion.size()>0){
                            Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
                            tmpMap.put(cpuCoresNumAttrValue, listSdkVersion);
                            list.add(tmpMap);
                        }
                    }else if("sdkVersion".equals(parser.getName())){
                        // The remaining levels repeat the same two steps one level down, keyed by
                        // "productModel", "channelId", "subChanelId" and "appVersion".
                        if(productModelList != null && productModelList.size()>0){
                	    	Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
	                        tmpMap.put("productModel", productModelList);
	                        listModel.add(tmpMap);
                        }

                        if(listModel != null && listModel.size()>0){
                            Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
                            tmpMap.put(sdkVersionAttrValue, listModel);
                            listSdkVersion.add(tmpMap);
                        }
                    }else if("productModel".equals(parser.getName())){
                        if(channelIdList != null && channelIdList.size()>0){
                	    	Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
	                        tmpMap.put("channelId", channelIdList);
	                        listChannelId.add(tmpMap);
                        }

                        if(listChannelId != null && listChannelId.size()>0){
                            Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
                            tmpMap.put(ProductModelAttrValue, listChannelId);
                            listModel.add(tmpMap);
                        }
                    }else if("channelId".equals(parser.getName())){
                        if(subChannelIdList != null && subChannelIdList.size()>0){
                	    	Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
	                        tmpMap.put("subChanelId", subChannelIdList);
	                        listSubChannelId.add(tmpMap);
                        }

                        if(listSubChannelId != null && listSubChannelId.size()>0){
                            Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
                            tmpMap.put(ChannelIdAttrValue, listSubChannelId);
                            listChannelId.add(tmpMap);
                        }
                    }else if("subChanelId".equals(parser.getName())){
                        if(appVersionList != null && appVersionList.size()>0){
                	    	Map<String, List<String>> tmpMap = new HashMap<String, List<String>>();
	                        tmpMap.put("appVersion", appVersionList);
	                        listAppVersion.add(tmpMap);
                        }

                        if(listAppVersion != null && listAppVersion.size()>0){
                            Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
                            tmpMap.put(SubChannelIdAttrValue, listAppVersion);
                            listSubChannelId.add(tmpMap);
                        }
                        Api.Log("listAppVersion:" + listAppVersion.size());
                    }else if("appVersion".equals(parser.getName())){
                        //appVersion为最底层结点，结束时无需处理
                    }else if("config".equals(parser.getName())){
                        //根结点结束，加入cpuCoresNum列表
                        if(cpuList != null && cpuList.size()>0){
                            // The name-to-values map for cpuCoresNum is added only when </config>
                            // closes, so it follows every per-value map in list.
                            Map<String, List<?>> tmpMap = new HashMap<String, List<?>>();
                            tmpMap.put("cpuCoresNum", cpuList);
                            list.add(tmpMap);
                        }
                    }
                    break;
            }
             // Text events match no case in the switch and are passed over.
             eventType = parser.next();
        }

        // Close the stream
        in.close();
        // A later call replaces the field with a new list, so a list already returned here is not
        // changed by it.
        return list;
    }
    /**
     * 
     * @param mapList
     * @param cpuCoresNum
     * @param sdkVersion
     * @param productModel
     * @param channelId
     * @param subChanelId
     * @param appVersion
     * @return
     * @see:branch 解析时早中期短路判决各结点信息可控制选中本地用户符合的配置策略
     * 0：代表当前所有Condition关闭（false）；
     * 1：代表当前所有Condition选中（True）
     */
    public int isUserOpenGL(List<Map<String, List<?>>> mapList, String cpuCoresNum
            , String sdkVersion, String productModel, String channelId, String subChanelId,
            String appVersion){
        // Returns 1 when the device passes and 0 when it fails. Any exception, including one from
        // reading a tree of the wrong shape, is caught and yields 0.
        int res = 0;
        // Each flag records only whether the device's value appears in its level's name-to-values
        // list. They are tested in order, and the first false one ends the method with 0.
        boolean isContainCpuCoresNum = false; //默认关闭cpu核心开关
        boolean isContainSdkVersion = false; //sdkVersion
        boolean isContainProductModel = false; //机型
        boolean isContainChannelId = false;//渠道
        boolean isContainSubChannelId = false;//渠道号
        boolean isContainAppVersion = false;//版本

        // These locals shadow the parser's fields of the same names. Each holds the branch chosen
        // at its level and stays null when nothing is configured below.
        List<Map<String, List<?>>> listSdkVersion = null;
        List<Map<String, List<?>>> listModel = null;
        List<Map<String, List<?>>> listChannelId = null;
        List<Map<String, List<?>>> listSubChannelId = null;
        List<Map<String, List<String>>> listAppVersion = null;
        
        //进入<config>这个配置文件判别是否（包含）进入是否加载SurfaceView判断
        try {
        	// An empty or null tree returns 0, unlike an empty lower level, which returns 1.
        	if(mapList==null||mapList.size()<=0){
        		return res;
        	}

        	/*-----------2.判断是否开启支持SurfaceView的用户的cpuCoresNum属性（NOTE！！！）---------注意这个结点实际Condition不能确定开启与否，所以直接向下层判断----------------*/
        	for(int i=mapList.size()-1;i>=0;i--){
        		Map<String, List<?>> mapTmp = mapList.get(i);
        		if(mapTmp!=null&&mapTmp.get("cpuCoresNum")!=null){
        			List<?> strList = mapTmp.get("cpuCoresNum");
        			// Matching is exact String equality, so "4" and "04" are different values.
        			if(strList.contains(cpuCoresNum)){
        				isContainCpuCoresNum = true;
        			}//<如果结点满足即为true;节点的Condition Content满足与否交给子节点原表父级策略来判断>
        			break;//<避免冗余匹配开销，找到第一个即返回>
        		}
        	}
			
        	if(!isContainCpuCoresNum){//返回上一层直接拒绝
        		return res;
        	}

        	/*2a.拿到cpuCoresNum这个Condition下的SDK版本的List,从此List里面判断本地用户是否满足加载SurfaceView的条件之一
        	 * ---------------为其下好结点Condition的Content匹配派发List，<本产品为Node,其中的List<Map<String, List>>信息，为下级结点（一对多原理），如果下级结点没有配置，这即为空>
        	 * */
        	for(int i=0;i<mapList.size();i++){
        		Map<String, List<?>> mapTmp = mapList.get(i);
        		if(mapTmp!=null&&mapTmp.get(cpuCoresNum)!=null){
        			List<Map<String, List<?>>> listTmp = (List<Map<String, List<?>>>) mapTmp.get(cpuCoresNum);
        			if(listTmp!=null&&listTmp.size()>0){
        				listSdkVersion = listTmp;
        			}
        			break;
        		}
        	}
			
        	// No child list here means this cpuCoresNum value had no sdkVersion children, so all
        	// lower conditions count as met.
        	if(listSdkVersion==null||listSdkVersion.isEmpty()){//下级Condition为Null(参照<?>定义的属性)，则上一层cpu的液空的属性在这里是满足的（null表示向下全集匹配）<cpu配置但无sdkversion，则null，sdkversion下所有满足，下同理>
        		res = 1;
        		return res;
        	}
        	
        	/*2b.为sdkVersion结点判断，循环顺序，类似就只注释一遍了*/
        	if(listSdkVersion==null||listSdkVersion.size()<=0){
        		return res;
        	}        	
        	// Same two steps as the cpu level: membership in the sibling values, then descent
        	// through the map keyed by the device's value.
        	for(int i=listSdkVersion.size()-1;i>=0;i--){
        		Map<String, List<?>> mapTmp = listSdkVersion.get(i);
        		if(mapTmp!=null&&mapTmp.get("sdkVersion")!=null){
        			List<?> strList = mapTmp.get("sdkVersion");
        			if(strList.contains(sdkVersion)){
        				isContainSdkVersion = true;
        			}//<如果结点满足即为true;节点的Condition Content满足与否交给子节点原表父级策略来判断>
        			break;//<避免冗余匹配开销，找到第一个即返回>
        		}
        	}
			
        	if(!isContainSdkVersion){//返回上一层直接拒绝
        		return res;
        	}

        	/*2c.拿到sdkVersion这个Condition下的机型List--------为其下产品型号Condition的Content匹配派发List*/
        	for(int i=0;i<listSdkVersion.size();i++){
        		Map<String, List<?>> mapTmp = listSdkVersion.get(i);
        		if(mapTmp!=null&&mapTmp.get(sdkVersion)!=null){
        			List<Map<String, List<?>>> listTmp = (List<Map<String, List<?>>>) mapTmp.get(sdkVersion);
        			if(listTmp!=null&&listTmp.size()>0){
        				listModel = listTmp;
        			}
        			break;
        		}
        	}
			
        	// Example: with list [{4=[{sdkVersion=[19]}]}, {cpuCoresNum=[4]}], a device with 4
        	// cores and SDK 19 finds no map keyed 19. listModel stays null and the result is 1
        	// whatever the model, channel or version. SDK 21 fails the membership check above and
        	// gets 0.
        	if(listModel==null||listModel.isEmpty()){//下级Condition为Null(参照<?>定义的属性)，则上一层cpu的液空的属性在这里是满足的（null表示向下全集匹配）
        		res = 1;
        		return res;
        	}

        	/*2d.为productModel结点（机型列表）判断*/
        	if(listModel==null||listModel.size()<=0){
        		return res;
        	}        		
        	// The model must appear among the productModel values under the chosen SDK version,
        	// not anywhere in the tree.
        	for(int i=listModel.size()-1;i>=0;i--){
        		Map<String, List<?>> mapTmp = listModel.get(i);
        		if(mapTmp!=null&&mapTmp.get("productModel")!=null){
        			List<?> strList = mapTmp.get("productModel");
        			if(strList.contains(productModel)){
        				isContainProductModel = true;
        			}//<如果结点满足即为true;节点的Condition Content满足与否交给子节点原表父级策略来判断>
        			break;//<避免冗余匹配开销，找到第一个即返回>
        		}
        	}
			
        	if(!isContainProductModel){//返回上一层直接拒绝
        		return res;
        	}

        	/*2e.拿到productModel这个Condition下的渠道List*/
        	for(int i=0;i<listModel.size();i++){
        		Map<String, List<?>> mapTmp = listModel.get(i);
        		if(mapTmp!=null&&mapTmp.get(productModel)!=null){
        			List<Map<String, List<?>>> listTmp = (List<Map<String, List<?>>>) mapTmp.get(productModel);
        			if(listTmp!=null&&listTmp.size()>0){
        				listChannelId = listTmp;
        			}
        			break;
        		}
        	}
			
        	// A matched model with no channelId children passes every channel, sub-channel and
        	// version.
        	if(listChannelId==null||listChannelId.isEmpty()){//下级Condition为Null(参照<?>定义的属性)，则上一层cpu的液空的属性在这里是满足的（null表示向下全集匹配）
        		res = 1;
        		return res;
        	}
        	
        	/*2f.为channel结点（渠道id）判断*/
        	if(listChannelId==null||listChannelId.size()<=0){
        		return res;
        	}        		
        	// Channel values are compared only within the chosen model's branch.
        	for(int i=listChannelId.size()-1;i>=0;i--){
        		Map<String, List<?>> mapTmp = listChannelId.get(i);
        		if(mapTmp!=null&&mapTmp.get("channelId")!=null){
        			List<?> strList = mapTmp.get("channelId");
        			if(strList.contains(channelId)){
        				isContainChannelId = true;
        			}//<如果结点满足即为true;节点的Condition Content满足与否交给子节点原表父级策略来判断>
        			break;//<避免冗余匹配开销，找到第一个即返回>
        		}
        	}
			
        	if(!isContainChannelId){//返回上一层直接拒绝
        		return res;
        	}

        	/*2f.拿到channelId这个Condition下的渠道号List*/
        	for(int i=0;i<listChannelId.size();i++){
        		Map<String, List<?>> mapTmp = listChannelId.get(i);
        		if(mapTmp!=null&&mapTmp.get(channelId)!=null){
        			List<Map<String, List<?>>> listTmp = (List<Map<String, List<?>>>) mapTmp.get(channelId);
        			if(listTmp!=null&&listTmp.size()>0){
        				listSubChannelId = listTmp;
        			}
        			break;
        		}
        	}
			
        	// A matched channel with no subChanelId children passes every sub-channel and app
        	// version.
        	if(listSubChannelId==null||listSubChannelId.isEmpty()){//下级Condition为Null(参照<?>定义的属性)，则上一层cpu的液空的属性在这里是满足的（null表示向下全集匹配）
        		res = 1;
        		return res;
        	}
        	
        	/*2g.为subChanelId结点（渠道号）判断*/
        	if(listSubChannelId==null||listSubChannelId.size()<=0){
        		return res;
        	}        		
        	// The key string "subChanelId" must match the spelling the parser stores.
        	for(int i=listSubChannelId.size()-1;i>=0;i--){
        		Map<String, List<?>> mapTmp = listSubChannelId.get(i);
        		if(mapTmp!=null&&mapTmp.get("subChanelId")!=null){
        			Api.Log("map:"+mapTmp.get("subChanelId").toArray());
        			List<?> strList = mapTmp.get("subChanelId");
        			Api.Log("isContainSubChannelId--strList:"+strList.toArray());        			
        			if(strList.contains(subChanelId)){
        				isContainSubChannelId = true;
        			}//<如果结点满足即为true;节点的Condition Content满足与否交给子节点原表父级策略来判断>
        			break;//<避免冗余匹配开销，找到第一个即返回>
        		}
        	}
			
        	if(!isContainSubChannelId){//返回上一层直接拒绝
        		return res;
        	}

        	/*2g.拿到subChanelId这个Condition下的App版本List*/
        	for(int i=0;i<listSubChannelId.size();i++){
        		Map<String, List<?>> mapTmp = listSubChannelId.get(i);
        		// The list found here is cast without a check to the typed appVersion list. An
        		// element that is not a map fails when it is read below and is caught, giving 0.
        		if(mapTmp.containsKey(subChanelId) && mapTmp!=null && mapTmp.get(subChanelId)!=null){
            		List<?> strList = mapTmp.get(subChanelId);
            		Api.Log("listAppVersion--strList:"+strList.toArray());  
            			
            		if(strList!=null&&strList.size()>0){
            			listAppVersion = (List<Map<String, List<String>>>) strList;
            		}
        			break;
        		}
        	}
        	
        	// No appVersion under this subChanelId means any app version passes.
        	if(listAppVersion==null||listAppVersion.isEmpty()){//下级Condition为Null(参照<?>定义的属性)，则上一层cpu的液空的属性在这里是满足的（null表示向下全集匹配）
        		res = 1;
        		return res;
        	}
        	
        	/*2h.为appVersion结点（App版本）判断*/
        	if(listAppVersion==null||listAppVersion.size()<=0){
        		return res;
        	}        		
        	// appVersion is the last level, so membership here is the final test before success.
        	for(int i=listAppVersion.size()-1;i>=0;i--){
        		Map<String, List<String>> mapTmp = listAppVersion.get(i);
        		if(mapTmp!=null&&mapTmp.get("appVersion")!=null){
        			List<?> strList = mapTmp.get("appVersion");
        			if(strList.contains(appVersion)){
        				isContainAppVersion = true;
        			}//<如果结点满足即为true;节点的Condition Content满足与否交给子节点原表父级策略来判断>
        			break;//<避免冗余匹配开销，找到第一个即返回>
        		}
        	}
			
        	if(!isContainAppVersion){//返回上一层直接拒绝
        		return res;
        	}
        	
        	//成功
        	res = 1;
		} catch (Exception e) {
			// Any runtime error during the walk is printed and turned into 0, so callers never see
			// an exception from this method.
			e.printStackTrace();
			res = 0;
		}
        
		return res;
    }
}
