// Whether a task (a progress tracker) is complete: the progress view 187's completed.
task.complete
