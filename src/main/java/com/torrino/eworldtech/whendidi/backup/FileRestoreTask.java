/*
 * Restores the app's database from a line-oriented JSON backup file as an Android AsyncTask that
 * reads the file twice. doInBackground locates the file, then validate parses every line without
 * writing anything. Only if that pass returns NO_ERROR is the database cleaned and restore run,
 * which parses the lines again and resyncs each object through a storage helper. In both passes,
 * section header lines set a ReadMode that decides how each following line is parsed. Both passes
 * publish progress on one scale of m_preMaxProgress plus two halves, and the UI-thread callbacks
 * turn the final result or a cancellation into a toast and a listener call.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.data.AppData;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.OperationType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.StorageException;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//restore algorithm
//1. validate all data:
//    1a. create file handle
//    1b. mark validatingflag = true
//    1c. open file handle
//    1d. read JSON entries line by line
//    1e. check if version is supported (versions above 4 are rejected)
//         if not, return error
//    1f. parse measurements, topics, events, favourites, app data, end times and alerts
//         if cannot parse, return error
//2. clear all data
//    1a. clear database 
//3. restore all data
//    1a. mark validatingflag = false
//    1b. check if have more data to restore 
//    1c. read next JSON entry in read object mode
//    1d. save object to correct location
//    1e. goto 1b
public class FileRestoreTask extends AsyncTask<String, Integer, BackupErrorType> { 
  /**
   * Shared by every storage helper built in restoreAllData, and used directly to clean the
   * database and delete the end-times table.
   */
  protected WhenDidIDatabaseAdapter m_dbAdapter;
  protected final Context m_context;
  protected final RestoreCompletionListener m_restoreCompletionListener;
  protected ProgressDialog m_progressDialog;
  /**
   * Assigned by doInBackground before validate and restore run; both read it, so neither may be
   * called before it is set.
   */
  protected File m_file; 
  /**
   * Total progress units, recomputed in the constructor as m_preMaxProgress plus both halves.
   */
  protected int m_maxProgress = 100;
  /**
   * Progress in those units, written on the background thread by both passes and read by
   * onProgressUpdate to choose the dialog message.
   */
  protected int m_totalProgress = 0;
  /**
   * Byte length of the file, read again by each pass and used as the denominator of that pass's
   * progress.
   */
  protected long m_totalFileLength;
  //pre progress max value is progress max value which has already been used before starting restore
  //0 when restoring from file, subclasses may return a non-0 value
  protected int m_preMaxProgress = 0;
  /**
   * Each pass fills its own half: validation moves progress from pre to pre+50, and restoring
   * moves it from pre+50 to pre+100.
   */
  protected static final int MAX_VALIDATE_PROGRESS = 50;
  protected static final int MAX_RESTORE_PROGRESS = 50;
  /**
   * The section currently being read; in NONE, lines are skipped until the next header.
   */
  protected enum ReadMode {  NONE, MEASUREMENTS, TOPICS, EVENTS, FAVOURITES, APP_DATA, END_TIMES, ALERTS };
  /**
   * True while a cancel would leave the database untouched; onCancelled picks its toast from it.
   */
  protected boolean m_validationCancelled = false;
  
  public FileRestoreTask(WhenDidIDatabaseAdapter dbAdapter, 
		  Context context, RestoreCompletionListener restoreCompletionListener) {
	  m_dbAdapter = dbAdapter;
	  m_context = context;
	  m_restoreCompletionListener = restoreCompletionListener;
	  
	  // The dialog is not cancelable, so the back key cannot close it; the negative button calls
	  // cancel(true) instead, which sets the flag that both passes poll at each non-empty line.
	  m_progressDialog = new ProgressDialog(context);
	  m_progressDialog.setMessage(context.getString(R.string.validating_data));
	  m_progressDialog.setIndeterminate(false);
	  m_progressDialog.setMax(100);
	  m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	  m_progressDialog.setCancelable(false);
	  m_progressDialog.setTitle(context.getString(R.string.restoring));
	  m_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
             context.getString(R.string.cancel),
             new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		             cancel(true);
				}
            }
         );    

	  // calculate post and pre progresses
	  m_preMaxProgress = getPreProgressMaxValue();
	  // Example: with the base pre value 0 this is 0 + 50 + 50 = 100; a subclass returning 20 gets
	  // 120, and both passes are scaled into the remaining 100 units.
	  m_maxProgress = m_preMaxProgress + MAX_VALIDATE_PROGRESS + MAX_RESTORE_PROGRESS;
  }  
  
  /**
   * Progress units already used before this task starts; the base file restore uses none.
   */
  protected int getPreProgressMaxValue() {
	  return 0;
  }

  /**
   * Second pass: reopens m_file from the start and writes every parsed object through
   * restoreAllData. Each checked exception is logged and mapped to a result code rather than
   * thrown, and the readers are closed in finally on every path. restoreAllData does no version
   * check of its own, so this relies on validate having run first.
   */
  public BackupErrorType restore() {        
      m_totalFileLength = m_file.length();
      
      BackupErrorType errorcode = BackupErrorType.NO_ERROR;
      
      FileReader fileReader = null;      
      BufferedReader reader = null;    
      try {
    	  fileReader = new FileReader(m_file);
    	  reader = new BufferedReader(fileReader);    		      
    	  errorcode = restoreAllData(reader);    		      
      } catch (FileNotFoundException ex) {
        Logger.logError("Could not open file [" + m_file.getAbsolutePath() + "]", ex);
        errorcode = BackupErrorType.IO_ERROR;
      } catch (IOException ex) {
	    Logger.logError("Could not open file [" + m_file.getAbsolutePath() + "]", ex);
	    errorcode = BackupErrorType.IO_ERROR;
      } catch (JSONException ex) {	
  	    Logger.logError("Failed to parse file [" + m_file.getAbsolutePath() + "]", ex);
  	    errorcode = BackupErrorType.JSON_DATA_LOAD;
      } catch (StorageException ex) {
	    Logger.logError("Failed to load data from file [" + m_file.getAbsolutePath() + "]", ex);
	    errorcode = BackupErrorType.FAILED_DATA_LOAD;	  
      } finally {
    	  try {
    	      if (reader != null) {
    	          reader.close();
    	      }
    	      if (fileReader != null) {
    	          fileReader.close();
    	      }
    	  } catch (IOException ex) {
    	      ex.printStackTrace();
    	  }
      }
             
      return errorcode;
  }
  
  /**
   * First pass: checks that the file exists, then parses the whole file through verifyAllData
   * without touching the database. A JSONException here is reported as JSON_VALIDATION, which is
   * distinct from JSON_DATA_LOAD, a code only restore produces.
   */
  public BackupErrorType validate() {    
	  // check the file exists
	      
	  if(!m_file.exists()) {
	      return BackupErrorType.FILE_DOES_NOT_EXIST;
	  }
	    	    
	  m_totalFileLength = m_file.length();
	    	      
	  BackupErrorType errorcode = BackupErrorType.NO_ERROR;
	    	      
	  FileReader fileReader = null;
	  BufferedReader reader = null;
	  try {
      	  fileReader = new FileReader(m_file);
	      reader = new BufferedReader(fileReader);    		      
	      errorcode = verifyAllData(reader);    		      
	  } catch (FileNotFoundException ex) {
		  Logger.logError("Could not open file [" + m_file.getAbsolutePath() + "]", ex);
	      errorcode = BackupErrorType.IO_ERROR;
	  } catch (IOException ex) {
		 Logger.logError("Could not open file [" + m_file.getAbsolutePath() + "]", ex);
	     errorcode = BackupErrorType.IO_ERROR;
	  } catch (JSONException ex) {	
		 Logger.logError("Failed to parse file [" + m_file.getAbsolutePath() + "]", ex);
		 errorcode = BackupErrorType.JSON_VALIDATION;
	  } finally {
	      try { 
	          if (reader != null) {
	              reader.close();
	          }
	          if (fileReader != null) {
	              fileReader.close();
	          }
	      } catch (IOException ex) {
	           ex.printStackTrace();
  		  }
	  } 
	   
	  return errorcode;
   }
  
  /**
   * Reads every line, publishes validation progress, rejects a version above 4 as soon as its line
   * is seen, and parses each data line under the current section, so malformed JSON throws out to
   * validate. Returns CANCEL_VALIDATION when cancelled, FAILED_DATA_LOAD for an unparseable alert,
   * INVALID_VERSION when no version line appeared, and otherwise NO_ERROR.
   */
  private BackupErrorType verifyAllData(BufferedReader reader) throws IOException, JSONException {    
	  String input;
	  ReadMode  readMode = ReadMode.NONE;
	  Object restoreObject;
	  int lineLength = 0;
	  boolean versionFound = false;
	  int version = 0;
	  int newProgress = 0;
	  
	  while(((input = reader.readLine()) != null)) {
		 // Bytes are counted before the empty-line check, so blank lines still advance progress.
		 lineLength += input.getBytes().length;
	     lineLength++; //for the break line character
	      
	     //discard empty lines
	     if(input.length() < 1) {
	         continue;
	     }  
	     
	     if (isCancelled()) {
	         return BackupErrorType.CANCEL_VALIDATION;	
	     }
	     
	     // Example with pre value 0 and a 1000-byte file: after 400 bytes, newProgress is
	     // 400*50/1000 = 20 and 20*100/100 = 20 percent is published. With a pre value of 20 the
	     // total is 40, and 40*100/120 = 33 percent is published.
	     newProgress = (int)((lineLength * MAX_VALIDATE_PROGRESS) / m_totalFileLength);
	     m_totalProgress = m_preMaxProgress + newProgress; 
	     publishProgress((m_totalProgress * 100) / m_maxProgress);	     
	      
	     //detect the version
	     if(input.contains("\"version\":")) {
	    	 version = FileUtils.getVersion(input);
	    	 //check if this is valid backup file version
	    	 if(version > 4) {
	    		  Logger.logError("Invalid version found, got version="+version);
	    		  return BackupErrorType.INVALID_VERSION;
	    	      }
	    	 versionFound = true;
	    	 continue;  
	     }
	      
	     // A header line, or a line starting with "]", switches the mode.
	     ReadMode section = sectionOf(input);
	     if(section != null) {
	         readMode = section;
	         continue;
	     }
	      
	     // Validation parses every section, so a malformed line in any of them is rejected here,
	     // before the database is wiped.
	     if(readMode == ReadMode.MEASUREMENTS) {
	         //create a measurement object
	         restoreObject = readMeasurement(input);
	         validate((Measurement)restoreObject);
	     }
	      
	     if(readMode == ReadMode.TOPICS) {
	         //create topic object
	         restoreObject = readTopic(input);
	         validate((Topic)restoreObject);
	     }
	      
	     if(readMode == ReadMode.EVENTS) {
	         //create event object
	         restoreObject = readEvent(input);
	         validate((Event)restoreObject);
	     }
	      
	     if(readMode == ReadMode.FAVOURITES) {
	         // Favourites, app data and end times are parsed only so that bad JSON throws; the
	         // parsed objects are discarded.
	         readFavourite(input);
	     }
	      
	     if(readMode == ReadMode.APP_DATA) {
	         readAppData(input);
	     }
	      
	     if(readMode == ReadMode.END_TIMES) {
	         readEndTime(input);
	     }
	      
	     if(readMode == ReadMode.ALERTS) {
	         // In this pass only alert parsing can raise StorageException, through the JSONHelper
	         // calls. It is mapped here because validate catches only IO and JSON exceptions.
	         try {
	             readAlert(input);
	         } catch (StorageException ex) {
	             Logger.logError("Failed to parse alert [" + m_file.getAbsolutePath() + "]", ex);
	             return BackupErrorType.FAILED_DATA_LOAD;
	         }
	     }
	     	     
	  }
       
	  // A file whose lines all parse but which has no version line is still rejected, after the
	  // whole file has been read.
	  if (!versionFound) {
	      return BackupErrorType.INVALID_VERSION;
	  }      
	  
	  // Leaves progress exactly at the end of the validation half, which is where restoreAllData's
	  // formula starts.
	  m_totalProgress = m_preMaxProgress + MAX_VALIDATE_PROGRESS;	  
      return BackupErrorType.NO_ERROR;     	  
  }  
  
  
  
  /**
   * Rebuilds each object line by line and hands it to the matching storage helper's resync or add
   * method; all helpers share m_dbAdapter. Exceptions propagate to restore. By this point the
   * database has already been cleaned, so a failure or a cancel here leaves it partly filled.
   */
  protected BackupErrorType restoreAllData(BufferedReader reader) throws IOException, JSONException, StorageException {     

	   MeasurementStorageUtils measurementStorage = new MeasurementStorageUtils(m_dbAdapter);
	   TopicsStorageUtils topicStorage = new TopicsStorageUtils(m_dbAdapter, true);
	   EventsStorageUtils eventsStorage = new EventsStorageUtils(m_dbAdapter);
	   FavouritesStorageUtils favouritesStorage = new FavouritesStorageUtils(m_dbAdapter);
	   AppDataStorageUtils appDataStorage = new AppDataStorageUtils(m_dbAdapter);
	   AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(m_dbAdapter);
	   String input;
	   ReadMode  readMode = ReadMode.NONE;
	   Object restoreObject;
	   int lineLength = 0;
	   int newProgress = 0;
	   
      while(((input = reader.readLine()) != null)) {     
          lineLength += input.getBytes().length;
          lineLength++; //for the break line character
          
          //discard empty lines
          if(input.length() < 1) {
        	  continue;
          }    

	     if (isCancelled()) {	    	 	    		    	 
	         return BackupErrorType.CANCELLED;	
	     }
	     
	     // Progress starts from the end of the validation half; the literal 50 matches
	     // MAX_VALIDATE_PROGRESS. With a 1000-byte file and pre value 0, 400 bytes read gives 50 +
	     // 20 = 70 percent.
	     newProgress = (int)((lineLength * MAX_RESTORE_PROGRESS) / m_totalFileLength);
	     m_totalProgress = m_preMaxProgress + 50 + newProgress; 
	     publishProgress((m_totalProgress * 100) / m_maxProgress);
          
          ReadMode section = sectionOf(input);
          if(section != null) {
        	  // The end-times header empties the predefinedendtimes table before that section's
        	  // rows are resynced into it.
        	  if(section == ReadMode.END_TIMES) {
        	      m_dbAdapter.deleteTable("predefinedendtimes");
        	  }
              readMode = section;
              continue;
          }

          if(readMode == ReadMode.MEASUREMENTS) {
        	  //create a measurement object
        	  restoreObject = readMeasurement(input);
        	  measurementStorage.resyncMeasurement((Measurement)restoreObject);
          }
           
          if(readMode == ReadMode.TOPICS) {
        	  //create topic object
        	  restoreObject = readTopic(input);
        	  topicStorage.resyncTopic((Topic)restoreObject);
          }
           
          if(readMode == ReadMode.EVENTS) {
        	  //create event object
        	  restoreObject = readEvent(input);
        	  eventsStorage.resyncEvent((Event)restoreObject);
          }
          
          if(readMode == ReadMode.FAVOURITES) {
        	  //create favourite object
        	  restoreObject = readFavourite(input);
        	  favouritesStorage.resyncFavourite((Favourite)restoreObject);
          }
          
          if(readMode == ReadMode.APP_DATA) {
        	  //create app data object
        	  restoreObject = readAppData(input);
        	  // readAppData returns null for an entry with no value key, and such entries are
        	  // skipped.
        	  if(restoreObject != null) {
        	      appDataStorage.add((AppData)restoreObject);
        	  }
          }
          
          if(readMode == ReadMode.END_TIMES) {
        	  //create end time object
        	  restoreObject = readEndTime(input);
        	  alertsStorageUtils.resyncPredefinedEndTime((PredefinedEndTime)restoreObject);
          }
          
          if(readMode == ReadMode.ALERTS) {
        	  //create alert object
        	  restoreObject = readAlert(input);
        	  // readAlert returns null when the alert data yields no recurring info, and such
        	  // alerts are not stored.
        	  if(restoreObject != null) {
        	      alertsStorageUtils.resyncAlert((TopicAlert)restoreObject);
        	  }
          }
      }
      
      // Marks both halves as done.
      m_totalProgress = m_preMaxProgress + MAX_VALIDATE_PROGRESS + MAX_RESTORE_PROGRESS;
      
      return BackupErrorType.NO_ERROR;     	  
  }  
     
  /**
   * The mode that a line switches to: NONE for a line starting with "]", which closes the current
   * array so that later lines are ignored until the next section header, or the section that a
   * header line opens. Any other line gives null.
   */
  private static ReadMode sectionOf(String input) {
	  // END_TAG is matched only at the start of a line, but headers are matched anywhere in it.
	  // The checks run in this order, and the first match wins.
	  if(input.startsWith(FileConstants.END_TAG)) {
	      return ReadMode.NONE;
	  }
	  if(input.contains(FileConstants.MEASUREMENTS_START)) {
	      return ReadMode.MEASUREMENTS;
	  }
	  if(input.contains(FileConstants.TOPICS_START)) {
	      return ReadMode.TOPICS;
	  }
	  if(input.contains(FileConstants.EVENTS_START)) {
	      return ReadMode.EVENTS;
	  }
	  if(input.contains(FileConstants.FAVOURITES_START)) {
	      return ReadMode.FAVOURITES;
	  }
	  if(input.contains(FileConstants.APP_DATA_START)) {
	      return ReadMode.APP_DATA;
	  }
	  if(input.contains(FileConstants.PREDEFINED_END_TIMES_START)) {
	      return ReadMode.END_TIMES;
	  }
	  if(input.contains(FileConstants.ALERTS_START)) {
	      return ReadMode.ALERTS;
	  }
	  return null;
  }

  //dummy method
  private boolean validate(Measurement measurement) {
      return true;
  }
     
  //dummy method
  private boolean validate(Topic topic) {
      return true;
  }
     
  //dummy method
  private boolean validate(Event event) {
      return true;
  }
     
 /**
  * id, msureid, optype, desc, type and name are required, and the JSONObject getters throw
  * JSONException when one is missing. archived defaults to false. optype and type are read as ints
  * and converted through their enums' fromValue.
  */
 private Topic readTopic(String input) throws JSONException {
     JSONObject jsonObject = new JSONObject(input);
      
     long id = jsonObject.getLong("id");
     long measurementId = jsonObject.getLong("msureid");
     int operationType = jsonObject.getInt("optype");
     String description = jsonObject.getString("desc");     
     int topicType = jsonObject.getInt("type"); 
     String name = jsonObject.getString("name");
     boolean isArchived = jsonObject.optBoolean("archived", false);
     OperationType operationTypeEnum = OperationType.fromValue(operationType);
     TopicType topicTypeEnum = TopicType.fromValue(topicType);
     
     Topic topic = new Topic();     
     topic.setDescription(description);
     topic.setId(id);
     topic.setMeasurementId(measurementId);
     topic.setName(name);
     topic.setTopicType(topicTypeEnum);     
     topic.setOperationType(operationTypeEnum);     
     topic.setIsArchived(isArchived); 
      
     return topic;
 }
  
 /**
  * All five keys, id, format, type, symbol and name, are required; format and type become enums
  * through fromValue.
  */
 private Measurement readMeasurement(String input) throws JSONException {
	 JSONObject jsonObject = new JSONObject(input);
      	 
     long id = jsonObject.getLong("id");
     int measurementFormat = jsonObject.getInt("format");
     int measurmenetType = jsonObject.getInt("type"); 
     String symbol = jsonObject.getString("symbol");
     String name = jsonObject.getString("name");     
          
     MeasurementFormatType measurementFormatEnum = MeasurementFormatType.fromValue(measurementFormat);
   MeasurementType measurementTypeEnum = MeasurementType.fromValue(measurmenetType);
    
   Measurement measurement = new Measurement();
   measurement.setId(id);
   measurement.setSymbolText(symbol);
   measurement.setName(name);
   measurement.setMeasurementFormat(measurementFormatEnum);
   measurement.setMeasurementType(measurementTypeEnum);
    
   return measurement;
 }
 
 /**
  * id and topicid are required, while title and desc are optional. The data key holds a JSON
  * string rather than an object, and JSONHelper parses it twice: once for the notification and
  * once for the recurring info. Returns null when no recurring info is found, which restoreAllData
  * treats as an alert to skip.
  */
 private TopicAlert readAlert(String input) throws JSONException, StorageException {
     TopicAlert alert = new TopicAlert();
      
     JSONObject jsonObject = new JSONObject(input);
     
     long id = jsonObject.getLong("id");     
     long topicId = jsonObject.getLong("topicid");
     alert.setId(id);
     alert.setTopicId(topicId);
     
     if(jsonObject.has("title")) {
    	 String title = jsonObject.getString("title"); 
         alert.setTitle(title);  
     }
     
     if(jsonObject.has("desc")) {
       String description = jsonObject.getString("desc");  
       alert.setDescription(description);  
     }
     
     
     String alertJsonData = jsonObject.getString("data");         
     //get notification
     AlertNotification parseAlertNotification = JSONHelper.parseAlertNotification(alertJsonData);
     alert.setNotification(parseAlertNotification);  
      
     //get recurring info
     RecurringInfo parseRecurringInfo = JSONHelper.parseRecurringInfo(alertJsonData);
     if(parseRecurringInfo == null) {
         return null;
     }
     
     alert.setRecurringInfo(parseRecurringInfo);
     return alert;
 }
 
 
  /**
   * id, title and endtime are all required; endtime is read as an int and passed unchanged to
   * setEndTimeHHMM.
   */
  private PredefinedEndTime readEndTime(String input) throws JSONException {
	  PredefinedEndTime alert = new PredefinedEndTime();
      
      JSONObject jsonObject = new JSONObject(input);
      
      long id = jsonObject.getLong("id");
      String title = jsonObject.getString("title");       
      int hhmmEndTime = jsonObject.getInt("endtime");      
           
      alert.setId(id);
      alert.setTitle(title);
      alert.setEndTimeHHMM(hhmmEndTime);      
 	 
 	 return alert;
  }
  
  /**
   * Returns null when the value key is absent, before name is read, so such a line passes
   * validation even without a name.
   */
  private AppData readAppData(String input) throws JSONException {
      AppData data;
      JSONObject jsonObject = new JSONObject(input);
       
      if(!jsonObject.has("value")) {
          return null;
      }
       
      String datakey = jsonObject.getString("name");
      String value = jsonObject.getString("value");
      data = new AppData(datakey, value);
       return data;
  }
  
  /**
   * Every key in the sample line except textparam is required; textparam, and desc, which the
   * sample lacks, stay null when absent.
   */
  private Favourite readFavourite(String input) throws JSONException {
      JSONObject jsonObject = new JSONObject(input);
      // {"id":1,"type":1,"textparam":"","param1":2,"param2":0,"param3":0,"param4":0,"groupid":0,"topicid":3}
       
      long id = jsonObject.getLong("id");
      int typeInDB = jsonObject.getInt("type");
      FavouriteType favType = FavouriteType.fromValue(typeInDB);      
      long topicId = jsonObject.getLong("topicid");
      long groupId = jsonObject.getLong("groupid");
      long param1 = jsonObject.getLong("param1");
      long param2 = jsonObject.getLong("param2");
      long param3 = jsonObject.getLong("param3");
      long param4 = jsonObject.getLong("param4");
      String textparam = null;
      if(jsonObject.has("textparam")) {
          textparam = jsonObject.getString("textparam");
      }
       
      String description = null;
      if(jsonObject.has("desc")) {
          description = jsonObject.getString("desc");
      }
      
      Favourite favourite = new Favourite();
      favourite.setId(id);
      favourite.setDescription(description);
      favourite.setFavouriteType(favType);
      favourite.setTopicId(topicId);
      favourite.setGroupId(groupId);
      favourite.setParam1(param1);
      favourite.setParam2(param2);
      favourite.setParam3(param3);
      favourite.setParam4(param4);
      favourite.setTextParam(textparam);
      return favourite;
  }
  
 /**
  * Also visible to subclasses. id, topicid, qant, time and cost are required; qant and cost are
  * read as doubles, and time is read as a long and passed to setTimeMs.
  */
 protected Event readEvent(String input) throws JSONException {
     JSONObject jsonObject = new JSONObject(input);
      
     long id = jsonObject.getLong("id");
     long topicId = jsonObject.getLong("topicid"); 
     double quantity = jsonObject.getDouble("qant");
     long time = jsonObject.getLong("time"); 
     double price = jsonObject.getDouble("cost");
     String note = null;
     
     //note is optional
     if(jsonObject.has("note")) {
         note = jsonObject.getString("note");
     }
          
    Event event = new Event();    
    event.setId(id);
    event.setTopicId(topicId);
    event.setQuantity(quantity);
    event.setPrice(price);
    event.setTimeMs(time);
    event.setNote(note);
    
    return event;    
 }
 
 /**
  * Shows the dialog on the UI thread before doInBackground starts.
  */
 @Override protected void onPreExecute() {    
     super.onPreExecute();
     m_progressDialog.show();
 }
 
 /**
  * values[0] is already a percentage of m_maxProgress. The message follows m_totalProgress:
  * strictly inside the validation half it shows Validating, strictly past it Updating, and exactly
  * on a boundary it keeps the current message.
  */
 @Override
 public void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);      
     
      m_progressDialog.setProgress(values[0]);
      if(m_totalProgress > m_preMaxProgress && 
    	 m_totalProgress < (m_preMaxProgress + MAX_VALIDATE_PROGRESS)) {
          m_progressDialog.setMessage("Validating");
      } else if (m_totalProgress > m_preMaxProgress + MAX_VALIDATE_PROGRESS){
          m_progressDialog.setMessage("Updating");
      }
 }

 /**
  * After cancel(true), AsyncTask calls this instead of onPostExecute, so the toast is chosen from
  * m_validationCancelled and not from the result code the pass returned.
  */
 @Override
 protected void onCancelled() {
	 
	 if (m_validationCancelled) {
         Toast.makeText(m_context, R.string.validation_cancelled_no_data_changed, 
     	    		  Toast.LENGTH_LONG).show();	    		  
	 } else {
	     Toast.makeText(m_context, R.string.restore_cancelled_data_partially_updated, 
	    		  Toast.LENGTH_LONG).show();
	 }

  	 super.onCancelled();
 }
 
 @Override
 protected void onPostExecute(BackupErrorType result) {

	 super.onPostExecute(result);   
     String errorMessage = ""; 

     // Each result maps to one string resource. Codes without a case, such as JSON_VALIDATION from
     // validate, fall to the default, which formats invalid_result with the enum's name.
     switch (result) {
     case FILE_DOES_NOT_EXIST:
  	   errorMessage = m_context.getString(R.string.no_backup_file_found);   
  	   break;
     case NO_ERROR:
   	   errorMessage = m_context.getString(R.string.restore_successful);
   	   break;
     case CANCELLED:
   	   errorMessage = m_context.getString(R.string.restore_cancelled_data_partially_updated);   	   
   	   break;
     case CANCEL_VALIDATION:
   	   errorMessage = m_context.getString(R.string.validation_cancelled_no_data_change);   	   
   	   break;
     case FAILED_DATA_LOAD:
   	   errorMessage = m_context.getString(R.string.cannot_load_data_from_file);   
   	   break;
     case INVALID_VERSION:
   	   errorMessage = m_context.getString(R.string.invalid_backup_file_version);   
   	   break;
     case JSON_DATA_LOAD:
   	   errorMessage = m_context.getString(R.string.restore_failure);   
   	   break;
     case NO_STORAGE:
   	   errorMessage = m_context.getString(R.string.storage_unavailable);   
   	   break;
     default:
  	   errorMessage = String.format(m_context.getString(R.string.invalid_result), result.toString());
  	   break;
     }
	
     showError(errorMessage);
     
     // The dialog is dismissed and the listener notified after the toast, whatever the result.
     if (m_progressDialog != null) {
         m_progressDialog.dismiss();
     }
     
     if(m_restoreCompletionListener != null) {
    	 m_restoreCompletionListener.onRestoreCompleted();
     }     
  }

 public void showError(String errorMessage) {
      Toast.makeText(m_context, errorMessage, Toast.LENGTH_LONG).show();
 }

 /**
  * Runs off the UI thread. The file comes from FileUtils.createFileHandle, and a failure to create
  * it is reported as NO_STORAGE.
  */
 @Override
 protected BackupErrorType doInBackground(String... params) {
	 File file;
	 
	 try {
	     file = FileUtils.createFileHandle(m_context);
     } catch (IOException ex) {
         Logger.logError("Cannot create file handle", ex);
         return BackupErrorType.NO_STORAGE;
     }
	  
	 m_file = file;
	 BackupErrorType  validateResult = BackupErrorType.NO_ERROR;
	 // Set before validation so that a cancel during that pass reports that no data changed.
	 m_validationCancelled = true;
	 BackupErrorType result;
	 validateResult = validate();
	 if(validateResult == BackupErrorType.NO_ERROR) {		    
	    //validation passed, cancelling from here on leaves data partially updated
	    m_validationCancelled = false;
	    // Cleaning happens only after the whole file has parsed, so a file that fails validation
	    // leaves existing data in place.
	    m_dbAdapter.cleanDatabase();
	    result = restore();
	    if(result != BackupErrorType.NO_ERROR) {
	    	return result;	    	
	    }
	    
	    return BackupErrorType.NO_ERROR;
	 }

	return validateResult;
 }
 
 public RestoreCompletionListener getRestoreCompletionListener() {
	 return m_restoreCompletionListener;
 }
 
  /* notified when the restore has finished */
  public interface RestoreCompletionListener {
      /**
       * Called from onPostExecute after the dialog is dismissed, whatever the result.
       */
      void onRestoreCompleted();
   }    
}
