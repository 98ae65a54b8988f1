/*
 * Watches a path for created entries only, masking off event flag bits, and passes each created
 * name, relative to the watched path, to ScreenShot.screenShotShareForInvoke.
 */
package com.prirotor.hunter.update.util;

import android.os.FileObserver;

import com.prirotor.hunter.ScreenShot;

public class YHFileObserver extends FileObserver {  
	 
    public YHFileObserver(String path, int mask) {  
    	
        super(path, FileObserver.CREATE);  
    } 
 
    @Override  
    public void onEvent(int event, String path) {  

        switch (event & FileObserver.ALL_EVENTS){       
	        case FileObserver.CREATE: 
	        	
	        	ScreenShot.screenShotShareForInvoke(path);
	        	break;
        	default: break;
        }   
    }
}
