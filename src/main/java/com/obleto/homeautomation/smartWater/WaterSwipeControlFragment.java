package com.obleto.homeautomation.smartWater;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * This fragment has swipe control feature attached to it for device controls and analytics.
 * Analytics shows graphs for Water devices
 * Device Control shows current device information and allows some basic device control
 */

public class WaterSwipeControlFragment extends Fragment
{
    ViewPager waterSwipeViewPager;    // It hold device control and analytics
    TabLayout tabLayout;              // it holds the dots for identifying details pages
    Context mContext;                 // it holds Activity context
    ProgressDialog progressDialog;    // show Progress bar when executing a task
    Session session;                  // it holds application shared preference
    String motorEvent;                // it stores latest Motor status event
    String waterEvent;                // it stores latest Water level event
    Device device;                    // it holds the currently selected device object
    String waterDevice;               // it holds api device Id for device

    public WaterSwipeControlFragment()
    {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_water_swipe_control, container, false);
        waterSwipeViewPager = view.findViewById(R.id.viewPagerWaterSwipe);
        tabLayout = view.findViewById(R.id.tabsDots);
        mContext = getContext();
        session = new Session(mContext);

        // onpage selected listener for viewpager
        waterSwipeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                WaterAnalyticsFragment.requestAllowed = true;           // allow water analytics page to request data
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // Fragments calling this class passes a bundle argument
        if (getArguments() != null)
        {
            // capture the arguments
            device = (Device) getArguments().getSerializable("waterDevice");
            waterDevice = device.getDeviceId();     // get device Id
            String url = "https://iot-backend.example/api/v1/organizations/rooms/devices/" + waterDevice + "/events?limit=1&type=WaterLevel&sort=created:number&order=desc";
            GetWaterEvent(url);     // API call to get latest water level event
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (progressDialog != null)
            progressDialog.dismiss();       // the dialog's window goes with the view
    }

    private void GetMotorAnalytics(String url)
    {
        // check session
        if (session != null)
        {
            // get events for motor
            JsonArrayRequest getWaterMotorAnalytics = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>()
            {
                @Override
                public void onResponse(@NonNull JSONArray response)
                {
                    progressDialog.hide();
                    if (waterEvent != null)
                    {
                        motorEvent = response.toString();
                        session.setMotorEvent("Motor_" + device.getDeviceId(), motorEvent);     // save motor event in shared preference
                        if (!isAdded())
                            return;     // the user has left this screen: it has no pages to show

                        WaterPagerAdapter waterPagerAdapter = new WaterPagerAdapter(getChildFragmentManager(), device, waterEvent, motorEvent); // pass required param to view pager

                        waterSwipeViewPager.setAdapter(waterPagerAdapter);          // set view pagerAdapter
                    } else
                    {
                        if (!isAdded())
                            return;     // the user has left this screen: it has no pages to show
                        // Pass fail param to trap when not able to get data
                        WaterPagerAdapter waterPagerAdapter = new WaterPagerAdapter(getChildFragmentManager(), device, "fail", "fail");
                        waterSwipeViewPager.setAdapter(waterPagerAdapter);      // set view pagerAdapter
                    }

                    tabLayout.setupWithViewPager(waterSwipeViewPager, true);    // create dots for viewpager
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(@NonNull VolleyError error)
                {
                    NetworkResponse networkResponse = error.networkResponse; // get network response of the error
                    progressDialog.hide();
                    // error Message
                    Toast.makeText(mContext, "Event loading fail", Toast.LENGTH_SHORT).show();
                    if (!isAdded())
                        return;     // the user has left this screen: it has no pages to show

                    WaterPagerAdapter waterPagerAdapter = new WaterPagerAdapter(getChildFragmentManager(), device, "fail", "fail");     // Pass fail to trap error when event not received
                    waterSwipeViewPager.setAdapter(waterPagerAdapter);              // set viewpager Adapter
                    tabLayout.setupWithViewPager(waterSwipeViewPager, true);        // to set dots in viewpagers
                }
            }) // Function to pass header information to Json Object Request
            {
                @NonNull
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + session.getUserAuthToken());
                    return headers;
                }
            };

            // Sets Timeout for getMotorAnalyticsData request
            getWaterMotorAnalytics.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));// 10000 MilliSecond
            // add Request to Queue
            AppSingleton.getInstance().addToRequestQueue(getWaterMotorAnalytics);
        }
    }

    private void GetWaterEvent(String url)
    {
        // check session
        if (session != null)
        {
            // shows Progress bar to inform user that getting event in progress
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Loading Event" + "\n\nPlease Wait....");
            progressDialog.show();

            // get events for water device state
            JsonArrayRequest getWaterEvent = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>()
            {
                @Override
                public void onResponse(@NonNull JSONArray response)
                {
                    waterEvent = response.toString();
                    session.setDeviceEvent(device.getDeviceId(), waterEvent);   // save the event in sharedpreference for each device separately

                    String motorUrl = "https://iot-backend.example/api/v1/organizations/rooms/devices/" + waterDevice + "/events?limit=10&type=MotorStatus&sort=created:number&order=desc";
                    GetMotorAnalytics(motorUrl);        // Get Motor analytics
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(@NonNull VolleyError error)
                {
                    progressDialog.hide();      // hide progress bar
                    NetworkResponse networkResponse = error.networkResponse; // get network response of the error
                    if (networkResponse != null)
                    {
                        // session expired
                        if (networkResponse.statusCode == 401)
                        {
                            // logout user and change activity
                            Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
                            session.logout();
                            if (getActivity() != null)
                            {
                                getActivity().finish();                         // finish activity
                                Intent loginIntent = new Intent(mContext, LoginActivity.class);
                                startActivity(loginIntent);                     // start login Activity
                            }
                        } else
                        {
                            // error Message
                            Toast.makeText(mContext, "Event loading fail", Toast.LENGTH_SHORT).show();
                            if (!isAdded())
                                return;     // the user has left this screen: it has no pages to show

                            WaterPagerAdapter waterPagerAdapter = new WaterPagerAdapter(getChildFragmentManager(), device, "fail", "fail");     // Pass fail to trap cases when event load fail
                            waterSwipeViewPager.setAdapter(waterPagerAdapter);              // set view Pager Adapter
                            tabLayout.setupWithViewPager(waterSwipeViewPager, true);        // create dots for viewpager
                        }

                    } else
                    {
                        // Network response is null when no response was received, e.g. timeout or no connection
                        // error Message
                        Toast.makeText(mContext, "Event loading fail", Toast.LENGTH_SHORT).show();
                        if (!isAdded())
                            return;     // the user has left this screen: it has no pages to show

                        WaterPagerAdapter waterPagerAdapter = new WaterPagerAdapter(getChildFragmentManager(), device, "fail", "fail");     // Pass fail to trap errors such as timeout
                        waterSwipeViewPager.setAdapter(waterPagerAdapter);              // set view Pager Adapter
                        tabLayout.setupWithViewPager(waterSwipeViewPager, true);        // create dots for viewpager
                    }

                }
            }) // Function to pass header information to Json Object Request
            {
                @NonNull
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + session.getUserAuthToken());
                    return headers;
                }
            };

            // Sets Timeout for getWaterEvent request
            getWaterEvent.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));// 10000 MilliSecond
            // add Request to Queue
            AppSingleton.getInstance().addToRequestQueue(getWaterEvent);
        }
    }
}
