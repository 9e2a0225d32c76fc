package unnamed;

/** type of a recorded action: idle/active state changes and window, application or file switches
 */
enum ActionTypes
{
  IDLE,
  ACTIVE,
  WINDOW,
  APPLICATION,
  FILE
};
