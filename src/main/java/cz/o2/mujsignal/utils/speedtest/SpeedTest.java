/*
 * Runs one measurement in a fixed chain: a ping test, then a download test, then an optional
 * upload test, each started from the previous step's completion callback. The results go into a
 * SpeedTestResult, which a StoreSpeedTestResultTask then persists. It also collects a location
 * while the tests run. The task fields double as state: each callback nulls the reference of the
 * task that ended, and isRunning reads those references. start() must be called before any task
 * callback arrives, because the callbacks write into the mResult it creates.
 */
package cz.o2.mujsignal.utils.speedtest;

import android.content.Context;
import android.location.Location;

import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.location.CurrentLocationProvider;
import cz.o2.mujsignal.utils.task.PingTestTask;
import cz.o2.mujsignal.utils.task.SpeedTestTask;
import cz.o2.mujsignal.utils.task.SpeedTestTask.SpeedTestSample;
import cz.o2.mujsignal.utils.task.SpeedTestTask.StreamType;
import cz.o2.mujsignal.utils.task.SpeedTestTaskDl;
import cz.o2.mujsignal.utils.task.SpeedTestTaskUl;
import cz.o2.mujsignal.utils.task.StoreSpeedTestResultTask;

import java.util.ArrayList;

public class SpeedTest implements SpeedTestTask.SpeedTestTaskListener, CurrentLocationProvider.CurrentLocationListener, StoreSpeedTestResultTask.StoreSpeedTestResultTaskListener, PingTestTask.PingTestTaskListener
{
	/**
	 * Stored inverted as the result's autonomous flag when start() builds a new result.
	 */
	protected boolean mUserInitiated = true;
	protected boolean mSaveResult = true;
	protected boolean mTestUpload = true;
	protected boolean mGetLocation = true;
	/**
	 * Written by start() and the save callbacks, but isRunning() reads the task references instead
	 * of this flag.
	 */
	protected boolean mRunning = false;
	protected boolean mFinished = false;
	
	protected Context mContext;
	protected CurrentLocationProvider mLocationProvider; 
	
	protected StoreSpeedTestResultTask mSaveTask;
	protected SpeedTestListener mListener;
	protected PingTestListener mPingListener;
	protected SpeedTestDlListener mDownloadListener;
	protected SpeedTestUlListener mUploadListener;
	
	public SpeedTestResult mResult;
	/**
	 * Holds the result handed to the store task until onResultSaved clears it.
	 */
	protected SpeedTestResult mUnsavedResult;
	
	public SpeedTestTaskDl downloadTest;
	public SpeedTestTaskUl uploadTest;
	public PingTestTask pingTest;
	
	/**
	 * Buffers a location that arrives before a result exists, or one set by the caller, so
	 * saveResult can attach it later.
	 */
	protected Location mLocation;
	
	public static final String PREFERENCE_DOMAIN = "SpeedTest";
	public static final long MAX_LOCATION_ACCURACY = 50;
	public static final long MAX_LOCATION_AGE = 60000;
	public static final long UPDATE_INTERVAL = 100; 
	
	public SpeedTest(Context context)
	{				
		// The application context outlives any activity, and both the location provider and each
		// new result use it; the tasks receive the context as passed in.
		mContext = context.getApplicationContext();
		
		downloadTest = new SpeedTestTaskDl(context);
		downloadTest.setListener(this);
		
		uploadTest = new SpeedTestTaskUl(context);
		uploadTest.setListener(this);
		
		pingTest = new PingTestTask(context);
		pingTest.setListener(this);
		
		mLocationProvider = new CurrentLocationProvider(mContext, this);
		// The age and accuracy limits are read through PreferenceManager by constant name, with
		// the static fields of this class serving as defaults. MAX_LOCATION_AGE is
		// 60000 ms and MAX_LOCATION_ACCURACY is 50.
		mLocationProvider.setMaxAge(PreferenceManager.getLongConstant(this.getClass(), context, "MAX_LOCATION_AGE"));
		// Gives up waiting for a location fix after 30000.
		mLocationProvider.setTimeout(30000);
		mLocationProvider.setMinAccuracy(PreferenceManager.getLongConstant(this.getClass(), context, "MAX_LOCATION_ACCURACY"));
	}
	
	public void setListener(SpeedTestListener listener)
	{
		mListener = listener;
	}
	
	public void setPingListener(PingTestListener listener)
	{
		mPingListener = listener;
	}
	
	public void setDownloadListener(SpeedTestDlListener listener)
	{
		mDownloadListener = listener;	
	}
	
	public void setUploadListener(SpeedTestUlListener listener)
	{
		mUploadListener = listener;	
	}
	
	public void setUserInitiated(boolean userInitiated)
	{
		mUserInitiated = userInitiated;
	}

	public void setTestUpload(boolean testUpload)
	{
		mTestUpload = testUpload;
	}
	
	public void setGetLocation(boolean getLocation)
	{
		mGetLocation = getLocation;
	}
	
	public void setSaveResult(boolean saveResult)
	{
		mSaveResult = saveResult;
	}
	
	/**
	 * Applies the location to the current result at once if one exists, and otherwise keeps it for
	 * saveResult.
	 */
	public void setLocation(Location location)
	{
		mLocation = location;
		
		if (mResult != null)
		{
			mResult.setLocation(location);
		}
	}
	
	/**
	 * Builds a fresh result each call, so a second start discards the previous run's values. The
	 * first non-null task starts the chain; in a new instance that is always the ping test, and
	 * later steps run from the callbacks below.
	 */
	public void start()
	{							
		if (mGetLocation)
		{
			mLocationProvider.startLocationUpdates();
		}

		mResult = new SpeedTestResult(mContext);
		mResult.setAutonomous(!mUserInitiated);
		
		mRunning = true;
		
		if (pingTest != null)
		{
			pingTest.execute();
		}
		else if (downloadTest != null)
		{
			downloadTest.execute();
		}
		else if (uploadTest != null && mTestUpload)
		{
			uploadTest.execute();	
		}
		else 
		{
			mRunning = false;
		}		
	}
	
	protected void executeUpload()
	{
		if (uploadTest != null)
		{
			uploadTest.execute();
		}
	}
	
	protected void executeDownload()
	{
		if (downloadTest != null)
		{
			downloadTest.execute();
		}
	}
	
	/**
	 * Stops every task and the location updates, then drops all task references so that
	 * isRunning() reports false before listeners hear of the cancellation.
	 */
	public void cancel(boolean mayInterruptIfRunning)
	{
		if (pingTest != null)
		{
			pingTest.cancel(mayInterruptIfRunning);
		}
		
		if (downloadTest != null)
		{
			downloadTest.cancel(mayInterruptIfRunning);
		}
		
		if (uploadTest != null)
		{
			uploadTest.cancel(mayInterruptIfRunning);
		}
		
		if (mSaveTask != null)
		{
			mSaveTask.cancel(mayInterruptIfRunning);
		}
		
		if (mLocationProvider != null)
		{
			mLocationProvider.stopLocationUpdates();
		}
		
		downloadTest = null;
		uploadTest = null;
		pingTest = null;
		mSaveTask = null;
		
		if (mListener != null)
		{
			mListener.onTestCancelled();
		}
	}
	
	/**
	 * True from construction until every task reference has been cleared; the save task keeps it
	 * true until its callback arrives.
	 */
	public boolean isRunning()
	{
		return downloadTest != null || mSaveTask != null || pingTest != null || uploadTest != null;
	}
	
	public boolean isFinished()
	{
		return mFinished;
	}
	
	public void saveResult()
	{
		saveResult(mResult);	
	}
	
	protected void saveResult(SpeedTestResult result)	
	{
		saveResult(result, false);
	}
	
	/**
	 * Stores the result only when saving is enabled and no store is already in flight, so repeated
	 * calls during one save are ignored. A buffered location fills in only when the result has
	 * none of its own. The skipLocation argument is not read.
	 */
	protected void saveResult(SpeedTestResult result, boolean skipLocation)
	{				
		if (mSaveResult && result != null && mSaveTask == null)
		{
			if (!result.hasLocation() && mLocation != null) 
			{
				result.setLocation(mLocation);
			}
			storeResult(result);
		}
	}	
	
	protected void storeResult(SpeedTestResult result)
	{
		mUnsavedResult = result;
		
		if (mSaveTask == null)
		{
			mSaveTask = new StoreSpeedTestResultTask(mContext, this);
			mSaveTask.execute(result);
		}		
	}

	@Override
	public void onSpeedTestBeforeStarted(StreamType streamType) 
	{					
		if (mDownloadListener != null && streamType == StreamType.DOWNLOAD)
		{
			mDownloadListener.onSpeedTestDlBeforeStarted();
		}
		else if (mUploadListener != null && streamType == StreamType.UPLOAD) 
		{
			mUploadListener.onSpeedTestUlBeforeStarted();
		}
	}

	@Override
	public void onSpeedTestProgressUpdate(StreamType streamType, long bytesTransferred, long timeElapsed, float lastSampleSpeed) 
	{
		if (mDownloadListener != null && streamType == StreamType.DOWNLOAD)
		{
			mDownloadListener.onSpeedTestDlProgressUpdate(bytesTransferred, timeElapsed, lastSampleSpeed);
		}
		else if (mUploadListener != null && streamType == StreamType.UPLOAD) 
		{
			mUploadListener.onSpeedTestUlProgressUpdate(bytesTransferred, timeElapsed, lastSampleSpeed);
		}	
	}

	/**
	 *  Average speed is computed as bytes transferred * 1000 * 8 / time elapsed.
	 */
	@Override
	public void onSpeedTestFinished(StreamType streamType, long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples) 
	{			
		if (mDownloadListener != null && streamType == StreamType.DOWNLOAD)
		{
			mDownloadListener.onSpeedTestDlFinished(bytesTransferred, timeElapsed, samples);
		}
		else if (mUploadListener != null && streamType == StreamType.UPLOAD) 
		{
			mUploadListener.onSpeedTestUlFinished(bytesTransferred, timeElapsed, samples);
		}
		
		// Worked example: 1,250,000 bytes over 2000 gives 1,250,000 × 8000 / 2000 = 5,000,000.
		float averageSpeed = 0;
		
		if (streamType == StreamType.DOWNLOAD)
		{
			averageSpeed = ((float) bytesTransferred * 1000f * 8f) / ((float) timeElapsed);
			mResult.setAverageSpeedDl(averageSpeed);
			// Duration adds up across streams, so a download of 2000 and an upload of 1500 leave
			// 3500 in the result.
			mResult.increaseDuration(timeElapsed);
			mResult.setBytesTransferredDl(bytesTransferred);
			mResult.setSamplesDl(samples);
			// Cleared before the next step so that isRunning() does not count the finished
			// download.
			downloadTest = null;
			
			// With upload disabled, the run ends here and is saved with download figures only.
			if (mTestUpload)
			{
				executeUpload();
			}
			else 
			{
				mFinished = true;
				saveResult(mResult);
			}
		}
		else if (streamType == StreamType.UPLOAD)
		{
			averageSpeed = ((float) bytesTransferred * 1000f * 8f) / ((float) timeElapsed);
			mResult.setAverageSpeedUl(averageSpeed);
			mResult.increaseDuration(timeElapsed);
			mResult.setBytesTransferredUl(bytesTransferred);
			mResult.setSamplesUl(samples);
			uploadTest = null;
			
			mFinished = true;
			saveResult(mResult);
		}
	}

	@Override
	public void onSpeedTestError(StreamType streamType, String errorMessage) 
	{		
		if (mDownloadListener != null && streamType == StreamType.DOWNLOAD)
		{
			mDownloadListener.onSpeedTestDlError(errorMessage);
		}
		else if (mUploadListener != null && streamType == StreamType.UPLOAD) 
		{
			mUploadListener.onSpeedTestUlError(errorMessage);
		}	
		
		downloadTest = null;
		uploadTest = null;
		mFinished = true;
	}

	@Override
	public void onSpeedTestCancelled(StreamType streamType, long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples) 
	{
		if (mDownloadListener != null && streamType == StreamType.DOWNLOAD)
		{
			mDownloadListener.onSpeedTestDlCancelled(bytesTransferred, timeElapsed, samples);
		}
		else if (mUploadListener != null && streamType == StreamType.UPLOAD) 
		{
			mUploadListener.onSpeedTestUlCancelled(bytesTransferred, timeElapsed, samples);
		}

		// A cancelled stream still records its partial figures, using the same speed formula as a
		// finished one, and flags the result as incomplete.
		mResult.setIncomplete(true);
		
		if (streamType == StreamType.DOWNLOAD)
		{
			mResult.setAverageSpeedDl((float) bytesTransferred * 1000 * 8 / timeElapsed);
			mResult.increaseDuration(timeElapsed);
			mResult.setBytesTransferredDl(bytesTransferred);
			mResult.setSamplesDl(samples);
		}
		else if (streamType == StreamType.UPLOAD)
		{
			mResult.setAverageSpeedUl((float) bytesTransferred * 1000 * 8 / timeElapsed);
			mResult.increaseDuration(timeElapsed);
			mResult.setBytesTransferredUl(bytesTransferred);
			mResult.setSamplesUl(samples);
		}
		
		// The partial result is kept only if some data moved in either direction, counting both
		// download and upload bytes.
		if (mResult.getBytesTransferred() > 0)
		{
			saveResult(mResult);
		}
		
		downloadTest = null;
		uploadTest = null;
		mFinished = true;
	}

	@Override
	public void onResultSaved()
	{
		mUnsavedResult = null;
		mLocation = null;
		
		if (mListener != null) 
		{
			mListener.onResultSaved();
		}
		
		mSaveTask = null;
		mRunning = false;
		
		if (mLocationProvider != null)
		{
			mLocationProvider.stopLocationUpdates();
		}
	}
	
	@Override
	public void onResultSaveCancelled()
	{
		if (mListener != null) 
		{
			mListener.onResultSaveCancelled();
		}
		
		mSaveTask = null;
		mRunning = false;	
		
		if (mLocationProvider != null)
		{
			mLocationProvider.stopLocationUpdates();
		}
	}

	@Override
	public void onPingBeforeStarted() 
	{
		if (mPingListener != null)
		{
			mPingListener.onPingBeforeStarted();
		}
	}

	@Override
	public void onPingProgressUpdate(int packetsReceived, int packetsTotal, Double averageTime) 
	{
		if (mPingListener != null)
		{
			mPingListener.onPingProgressUpdate(packetsReceived, packetsTotal, averageTime);
		}
	}

	@Override
	public void onPingFinished(Double averageTime, int packetsTransmitted, int packetsReceived, int packetsLost) 
	{
		if (mPingListener != null)
		{
			mPingListener.onPingFinished(averageTime, packetsTransmitted, packetsReceived, packetsLost);
		}
		
		// A null average is ignored by setLatency, so the result keeps its default of 0.
		mResult.setLatency(averageTime);
		pingTest = null;
		executeDownload();
	}

	@Override
	public void onPingError(String errorMessage) 
	{
		// A failed ping does not stop the run; the download still runs, without any latency value.
		if (mPingListener != null)
		{
			mPingListener.onPingError(errorMessage);
		}
				
		pingTest = null;
		executeDownload();
	}

	@Override
	public void onPingCancelled(Double averageTime) 
	{
		// A cancelled ping does not go on to the download, so the chain stops here.
		if (mPingListener != null)
		{
			mPingListener.onPingCancelled(averageTime);
		}
		
		pingTest = null;
	}

	@Override
	public boolean onLocationFound(Location location) 
	{
		boolean accurate = false;
		
		if (mResult != null)
		{
			mResult.setLocation(location);
			
		}
		else
		{
			mLocation = location;
		}
		

		if (location.hasAccuracy() && location.getAccuracy() < PreferenceManager.getLongConstant(this.getClass(), mContext, "MAX_LOCATION_ACCURACY"))
		{
			accurate = true;
		}

		return accurate;
	}

	@Override
	public void onLocationError(int error)
	{
		
	}
	
	public interface SpeedTestListener
	{
		void onResultSaved();
		void onResultSaveCancelled();
		void onTestCancelled();
	}  
	
	/**
	 * Adds no methods; it lets callers receive ping events under this class's listener types.
	 */
	public interface PingTestListener extends PingTestTask.PingTestTaskListener 
	{
		
	}
	
	public interface SpeedTestDlListener
	{
		void onSpeedTestDlBeforeStarted();
		void onSpeedTestDlProgressUpdate(long bytesTransferred, long timeElapsed, float lastSampleSpeed);
		void onSpeedTestDlFinished(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples); 
		void onSpeedTestDlError(String errorMessage);
		void onSpeedTestDlCancelled(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples);
	}
	
	public interface SpeedTestUlListener
	{
		void onSpeedTestUlBeforeStarted();
		void onSpeedTestUlProgressUpdate(long bytesTransferred, long timeElapsed, float lastSampleSpeed);
		void onSpeedTestUlFinished(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples); 
		void onSpeedTestUlError(String errorMessage);
		void onSpeedTestUlCancelled(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples);
	}
}
