package ia

import expo.modules.kotlin.exception.CodedException

/** Rejects a call that needs the React context when the module has none (the app is gone or not yet up). */
class m_2 : CodedException("ERR_NO_REACT_CONTEXT", "The React context is not available", null)
