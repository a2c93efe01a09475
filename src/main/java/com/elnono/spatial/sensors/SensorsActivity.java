/*
 * Shows live device orientation from OrientationSensor. The sensor is built in onCreate, started
 * in onStart with this activity as listener, and stopped in onStop. Each onOrientation callback
 * sets the attitude indicator from pitch and roll, rotates a magenta arrow to the azimuth, and
 * writes a text line with the azimuth, the compass direction and any nonzero declination.
 */
package com.elnono.spatial.sensors;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnono.spatial.R;

public class SensorsActivity extends AppCompatActivity implements OrientationSensor.OrientationListener{
       TextView               infoText;
       OrientationSensor      orientationSensors;
       AttitudeIndicator      attitudeIndicator;
       CompassView            compass;
       Arrow                  arrow;
       @Override
       public void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);
               setContentView(R.layout.activity_test);
               infoText = (TextView) findViewById(R.id.infoSensors);
               compass = (CompassView) findViewById(R.id.compass);
               arrow = (Arrow) findViewById(R.id.arrow);
               // The compass is hidden but still receives each azimuth, because its direction text
               // feeds the info line.
               compass.setVisibility(View.GONE);
               attitudeIndicator = (AttitudeIndicator) findViewById(R.id.attitude_indicator);
               orientationSensors = new OrientationSensor(this);
       }
       @Override
       public void onResume() {
               super.onResume();
       }
       @Override
       protected void onStart(){
               super.onStart();
               orientationSensors.startListening(this);
       }
       @Override
       public void onStop() {
               super.onStop();
               orientationSensors.stopListening();
       }

       @Override
       public void onOrientation(double azimuth, float pitch, float roll, float declination) {
               attitudeIndicator.setAttitude(pitch, roll);
               // The int casts truncate toward zero: azimuth 93.7 shows as 93 and declination -2.5
               // shows as -2. A declination of exactly 0 is left out of the text.
               String info = "Azimuth: " + (int)azimuth;
               if(compass != null) {
                       compass.setmAzimuth(azimuth);
                       compass.postInvalidate();
                       info = info + ", facing " + compass.getDirectionText();
               }
               if(declination != 0)
                       info = info + ", declination: " + (int)declination;
               arrow.setColor(Color.MAGENTA);
               arrow.setType(2);
               arrow.setRotation((float)azimuth);
               arrow.postInvalidate();
               infoText.setText(info);
       }
}
