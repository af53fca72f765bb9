// The progress of a task (a PercentageProgressTracker), in percent: the completed count of the progress view 187.
task.progress
