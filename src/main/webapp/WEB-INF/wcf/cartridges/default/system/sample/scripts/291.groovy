// The check of the wizard's name card (224): an error message when no name is given, else no message.
name ? [] : [new com.raldaro.wcf.data.messages.ErrorMessage("A name is required.")]
