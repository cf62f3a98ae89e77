/*
 * Draws a world map scaled to the view's width, marks the stored location and the current
 * sub-solar point on it, and darkens every sampled spot more than a quarter circumference from
 * that point. The getX/getY methods map longitude and latitude linearly to pixels, and
 * getLon/getLat invert them. All four read the width and height fields that onDraw sets, so
 * touches and markers depend on the last draw. A tap opens a dialog prefilled with the tapped
 * coordinates. Confirming it saves them as a forced location and starts WidgetService with
 * FORCE_UPDATE.
 */
package com.fenvalix.wclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.service.LocationService;
import com.fenvalix.wclock.sun.LatLonPoint;
import com.fenvalix.wclock.sun.SunPosition;

import java.text.DecimalFormat;

public class LocationView extends View {

  /**
   * Size of the scaled map in pixels, written on each draw and read by every coordinate conversion
   * and by the touch clamp.
   */
  int width;
  int height;

  public LocationView(final Context context) {
    super(context);
    // Makes sure onDraw is called for this view.
    setWillNotDraw(false);
  }

  public LocationView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public LocationView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }
  
  @Override
  protected void onDraw(final Canvas canvas) {

    super.onDraw(canvas);

    final BitmapDrawable worldDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.map);
    final Bitmap worldBitmap = worldDrawable.getBitmap();
    final Paint p = new Paint();
    p.setStyle(Style.STROKE);
    p.setColor(Color.RED);
    p.setStrokeWidth(3);
    
    width = canvas.getWidth();
    // Keeps the bitmap's aspect ratio at the canvas width. For example, a 2000x1000 map on a
    // 720-wide canvas gives 720/2000*1000 = 360.
    height = Math.round(((float)canvas.getWidth() / worldBitmap.getWidth()) * worldBitmap.getHeight());

    canvas.drawBitmap(Bitmap.createScaledBitmap(worldBitmap, width, height, true), 0, 0, p);

    Logger.logInfo("Canvas " + canvas.getHeight() + " " + canvas.getWidth());

    // The markers and shading are drawn only when a location is stored; otherwise only the bare
    // map appears.
    LocationService.Location fix = AppContext.settings().getLocation();
    if (fix != null) {
      {
        int x = getX(fix.getLon());
        int y = getY(fix.getLat());

        Bitmap image = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_menu_mylocation)).getBitmap();
        Bitmap sunPoint = ((BitmapDrawable)getResources().getDrawable(R.drawable.sun_point)).getBitmap();

        int halfImage = image.getWidth() / 2;
        int halfSunPoint = sunPoint.getWidth() / 2;
        
        // Centres the icon on the point, using half the icon's width for both the x and the y
        // offset.
        canvas.drawBitmap(image, x - halfImage, y - halfImage, p);

        // The result is in radians, which is why both coordinates go through toDegrees before
        // being mapped to pixels.
        LatLonPoint sun = SunPosition.sunPosition(System.currentTimeMillis());

        double lat = Math.toDegrees(sun.getLat());
        double lon = Math.toDegrees(sun.getLon());

        int sunX = getX(lon);
        int sunY = getY(lat);
        
        Logger.logInfo("Sun " + lat + " " + lon);
        
        canvas.drawBitmap(sunPoint, sunX - halfSunPoint, sunY - halfSunPoint, p);

        p.setStyle(Style.FILL);
        p.setColor(Color.parseColor("#99000000"));

        // These Location objects are only used for distanceTo, so the provider name is left empty.
        Location subSolar = new Location("");
        subSolar.setLatitude(lat);
        subSolar.setLongitude(lon);
        
        // shade every grid cell that is farther than a quarter of the earth's circumference from the sub-solar point
        for (int nx = 0; nx < width; nx += 6) {
          for (int ny = 0; ny < height; ny += 6) {

            double latHere = getLat(ny);
            double lonHere = getLon(nx);
            Location here = new Location("");
            here.setLatitude(latHere);
            here.setLongitude(lonHere);

            // A point more than 90 degrees of arc from the sub-solar point has the sun below its
            // horizon, so these cells form the night side.
            if (here.distanceTo(subSolar) > 10018790) {
              canvas.drawRect(nx - 3, ny - 3, nx + 3, ny + 3, p);
            }
            
          }
        }
        
        // The location icon is drawn again on top of the shading so the dark squares do not cover
        // it.
        canvas.drawBitmap(image, x - halfImage, y - halfImage, p);

      }
    }

  }

  private int getX(final double lon) {
    // Longitude -180..180 maps to 0..width. For example, with a width of 720, longitude 0 gives
    // 360 and longitude 90 gives 540.
    return (int)((width / 360d) * (180d + lon));
  }

  private int getY(final double lat) {
    // Latitude 90 is the top row and -90 the bottom. With a height of 360, latitude 45 gives
    // (360/180)*45 = 90.
    return (int)((height / 180d) * (90d - lat));
  }
  
  private double getLon(final int x) {
    // Inverse of getX. With a width of 720, x=540 gives 360*540/720 - 180 = 90.
    return ((360d * x) / width) - 180d;
  }
  
  private double getLat(final int y) {
    // Inverse of getY. With a height of 360, y=90 gives -180*90/360 + 90 = 45.
    return -180d * y / height + 90d;
  }

  private DecimalFormat format = new DecimalFormat("0.00");
  
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());

        // Clamps the tap into 1..size-1 so taps outside the drawn map still yield a valid
        // coordinate. With a height of 360, a tap at y=500 becomes 359.
        x = Math.max(Math.min(x, width - 1), 1);
        y = Math.max(Math.min(y, height - 1), 1);
        
        final double lon = getLon(x);
        final double lat = getLat(y);
        final AlertDialog.Builder locationDialog = new AlertDialog.Builder(getContext());
        locationDialog.setTitle("Weather for location");
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText latEdit = new EditText(getContext());
        latEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        final EditText lonEdit = new EditText(getContext());
        lonEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The dialog shows the coordinates truncated to two decimals, not rounded.
        latEdit.setText("" + roundToDecimals(lat, 2));
        lonEdit.setText("" + roundToDecimals(lon, 2));

        layout.addView(latEdit);
        layout.addView(lonEdit);

        locationDialog.setView(layout);

        locationDialog.setPositiveButton(R.string.set_location, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int whichButton) {
            // Both fields must parse before anything is saved, so bad input leaves the settings
            // unchanged and only shows the location_not_numbers toast.
            try {
              final double latDouble = Double.parseDouble(latEdit.getText().toString());
              final double lonDouble = Double.parseDouble(lonEdit.getText().toString());
              final LocationService.Location loc = new LocationService.Location(latDouble, lonDouble);
              AppContext.settings().setLocation(loc);
              AppContext.settings().setLocationForce(true);
              AppContext.settings().setLocationName("");
              // Asks WidgetService to run a forced update for the new location.
              Intent i = new Intent(getContext(), WidgetService.class);
              i.putExtra(WidgetService.FORCE_UPDATE, true);
              getContext().startService(i);
              Toast.makeText(getContext(), R.string.refreshing, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
              Logger.logSevere(e);
              Toast.makeText(getContext(), R.string.location_not_numbers, Toast.LENGTH_LONG).show();
            }
          }

        });

        locationDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int whichButton) {
          }
        });
        final Dialog d = locationDialog.create();
        d.show();
        // Returning false on ACTION_DOWN means the rest of the gesture is not delivered here, so
        // each touch opens at most one dialog.
        return false;
      }
      
    }
    
    return super.onTouchEvent(event);
  }

  /**
   * Truncates toward zero by casting the scaled value to int. For example, with c=2, 37.789
   * becomes 3778 and then 37.78, and -12.349 becomes -12.34.
   */
  private double roundToDecimals(final double d, final int c) {
    final int temp = (int) (d * Math.pow(10, c));
    return (temp / Math.pow(10, c));
  }

}
