// Starts the count 239 in the background and answers its progress tracker (a PercentageProgressTracker): the task of the
// progress view 187 and the value of the progress renderer 109.
functionHelper.invokeFunctionInBackground("system:sample.239", new com.raldaro.wcf.publicapi.code.ProgressTrackerInfo(trackPercentComplete: true))
