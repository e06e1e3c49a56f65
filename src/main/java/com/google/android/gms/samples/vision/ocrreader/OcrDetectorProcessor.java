package com.google.android.gms.samples.vision.ocrreader;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.samples.vision.ocrreader.ui.camera.Globals;
import com.google.android.gms.samples.vision.ocrreader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processor which looks for licence plate numbers in the detected TextBlocks and adds
 * the matching blocks to the overlay as OcrGraphics.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    public static final int RESULT_CANCELED = 0;
    int mResultCode = RESULT_CANCELED;
    Intent mResultData = null;

    
    OcrDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay) {
        mGraphicOverlay = ocrGraphicOverlay;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
    	SparseArray<TextBlock> items = detections.getDetectedItems();
    	for (int i = 0; i < items.size(); ++i) {
          Globals g = Globals.getInstance();
    	  TextBlock item = items.valueAt(i);
          String itemtext1 = item.getValue();
          String itemtext = itemtext1;
          Log.i("find", "orig: " + itemtext1 + " nr=" + g.getNr() );
          // Only the first 10 characters are searched, so a plate after them is never found, and
          // the patterns ending in $ match at the cut point.
          if (itemtext1.length()>10) { itemtext=itemtext1.substring(0,10); }
          String targa = Match(itemtext, i);
          if (targa.compareTo("") > 0)
          {
              // Clears earlier graphics so only the latest matching block is drawn.
              mGraphicOverlay.clear();
              g.setData(targa);
              // Once getNr() is at least 1, the first match sets the flag and ends this pass, and
              // no graphic is added.
              if (g.getNr() >= 1) {g.setFound(true); return; }
              OcrGraphic graphic = new OcrGraphic(mGraphicOverlay, item);
              mGraphicOverlay.add(graphic);
          }
    	}
    }

    // Plate formats tried when the text doesn't match the Italian format.
    String[] foreignFormats = {
    	    "\\d[\\s\\-][A-Z]{3}-\\d{3}$",
            "[A-Z]{1,2}\\s\\d{4}\\s[A-Z]{1,2}$" ,
    	    "[A-Z]{3}[\\s\\.-]\\d{3}$" ,
    	    "[A-Z]{2}[\\s\\.-]\\d{3,4}.[A-Z]{2}$" ,
    	    "[A-Z]{2}[\\s\\.-]\\d{3}.[A-Z]{2}$" ,
    	    "[A-Z]{2}[\\s\\.-]\\d{2}[\\s\\.-]\\d{3}$" ,
    	    "[A-Z]{1,3}[\\s\\.-][A-Z]{1,2}\\d{1,4}$" ,
    	    "\\d{2,3}[\\s\\.-][A-Z]{1,2}[\\s\\.-]\\d{4,5}$" ,
    	    "[A-Z]{3}[\\s\\.-]\\d{2}[\\s\\.-][A-Z]{2}$" ,
    	    "\\d{2}[\\s\\.-]\\d{2}[\\s\\.-][A-Z]{2}$" ,
    	    "\\d[A-Z]\\d[\\s\\.-]\\d{4}$" ,
    	    "[A-Z]{4}[\\s\\.-]\\d{3}$" ,
    	    "\\d{4}[\\s\\.-][A-Z]{3}$" ,
    	    "[A-Z]{3}[\\s\\.-]\\d{3}$" ,
    	    "\\d{2}[\\s-][A-Z]{2}-[A-Z]{2}",
    	    "\\d{3}[\\s\\.-][A-Z]{3}$" ,
    	    "[A-Z]{3}[\\s\\.-]\\d{4}$" ,
    	    "[A-Z]{2}[\\s\\.-]\\d{4}$" ,
    	    "[A-Z]{3}[\\s\\.-]*\\d{3}$",
    	};

    // Tries the Italian plate format first, then the formats in foreignFormats; returns "" if none
    // match.
    public String Match(String x, int i) {
		// joined has no whitespace or dashes, e.g. "AB 123-CD" becomes "AB123CD".
		// The Italian format is matched on joined, the formats in foreignFormats on x with its
		// separators.
	    String joined = x.replaceAll("[-\\s]", "");
		String targa = "";

	  // Italian format: two letters, three digits and two letters (e.g. "AB123CD"), or two letters
	  // followed by six digits.
	  String match = "[A-Z]{2}[\\s\\.-]*\\d{3}[A-Z]{2}|([A-Z]{2}[\\s\\.-]*\\d{6})" ;

	  Pattern pattern = Pattern.compile(match);
	  Matcher matcher = pattern.matcher(joined);
	  while (matcher.find()) {
		int ini = 0, end = 0;

		ini = matcher.start();
		end = matcher.end();

		if (ini < 0 || end <= ini)
			continue;

			String test = joined.substring(ini,end);
			matcher = pattern.matcher(test);
			if (matcher.matches()) {
				targa = joined.substring(ini,end);
		        Log.i("find", "MatchItalia: " + targa );
		    }
	}

	// compareTo("") > 0 holds exactly when targa is non-empty.
	if (targa.compareTo("") > 0) { return targa; }

	for (int j = 0; j < foreignFormats.length; j++) {

	  pattern = Pattern.compile(foreignFormats[j]);
	  matcher = pattern.matcher(x);

	  while (matcher.find()) {
		int ini = 0, end = 0;

		ini = matcher.start();
		end = matcher.end();

		if (ini < 0 || end <= ini)
			continue;

			String test = x.substring(ini,end);
			matcher = pattern.matcher(test);
			if (matcher.matches()) {
				targa = x.substring(ini,end);
		        Log.i("find", "MatchEstera: " + targa );
		    }

	}

	// Returns on the first foreignFormats pattern that matches, so the array order sets priority.
	if (targa.compareTo("") > 0) { return targa; }
  }
	
	return(targa);
}
    
    
  @Override
  public void release() {
      // Removes any plate graphics still on the overlay.
      mGraphicOverlay.clear();
  }

}
