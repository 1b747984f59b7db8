// Cloud Code of the stand-in for the app's Parse backend: the sign-up functions the app calls and the
// check of a friend group's code.
// There is no SMS gateway: getAuthCode writes "AUTHCODE <phone> <code>" to the server log.
const crypto = require('crypto');

// Rule for 'exceed registered count': a phone may ask for at most MAX_CODE_REQUESTS auth codes
// without registering; a successful register resets its count.
const MAX_CODE_REQUESTS = 5;
const master = { useMasterKey: true };

function fail(msg) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, msg);
}

function missing(value) {
  return value === undefined || value === null || String(value) === '';
}

function checkPhone(phone) {
  if (!/^\d{11}$/.test(String(phone))) {
    fail('invalid phone number format');
  }
}

// One AuthCode row per phone: phone, code (the pending one), requests (codes asked since the last register).
function findAuthCode(phone) {
  return new Parse.Query('AuthCode').equalTo('phone', phone).first(master);
}

Parse.Cloud.define('getAuthCode', async (request) => {
  const phone = request.params.phone;
  if (missing(phone)) {
    fail('insufficient field');
  }
  checkPhone(phone);
  let row = await findAuthCode(String(phone));
  if (!row) {
    row = new Parse.Object('AuthCode', { phone: String(phone), requests: 0 });
    row.setACL(new Parse.ACL()); // codes are read with the master key only
  }
  if (row.get('requests') >= MAX_CODE_REQUESTS) {
    fail('exceed registered count');
  }
  const code = String(crypto.randomInt(10000, 100000));
  row.set('code', code);
  row.increment('requests');
  await row.save(null, master);
  console.log(`AUTHCODE ${phone} ${code}`);
  return 'ok';
});

// The user's number (sort): the next after the highest given, kept in one Counter row whose
// value the server increments atomically; given on the first register and kept after that.
async function nextSort() {
  const counter = (await new Parse.Query('Counter').equalTo('name', 'sort').first(master))
    || new Parse.Object('Counter', { name: 'sort' });
  counter.increment('value');
  await counter.save(null, master);
  return String(counter.get('value'));
}

Parse.Cloud.define('register', async (request) => {
  const { phone, code, sex, age, visit, referrer } = request.params;
  if ([phone, code, sex, age, visit].some(missing)) {
    fail('insufficient field');
  }
  checkPhone(phone);
  const row = await findAuthCode(String(phone));
  if (!row || row.get('code') === undefined || row.get('code') !== String(code)) {
    fail('invalid auth code');
  }

  // The password stays on the server: a new one is set on each register, then used to log in.
  const password = crypto.randomBytes(18).toString('hex');
  const user = (await new Parse.Query(Parse.User).equalTo('username', String(phone)).first(master)) || new Parse.User();
  user.set('username', String(phone));
  user.set('password', password);
  user.set('sex', sex);
  user.set('age', age);
  user.set('visit', visit);
  if (!missing(referrer)) {
    user.set('referrer', referrer);
  }
  if (missing(user.get('sort'))) {
    user.set('sort', await nextSort());
  }
  await user.save(null, master);

  row.unset('code');
  row.set('requests', 0);
  await row.save(null, master);

  const loggedIn = await Parse.User.logIn(String(phone), password);
  return loggedIn.getSessionToken();
});

// FriendGroup: a group's code (authcode) is kept on the row that creates the group and read by no
// client (start.sh protects the field). A row saved for a group that exists, a member's that joins
// or re-enters, carries the code the user typed: it must be the group's, and no joining row keeps it.
Parse.Cloud.beforeSave('FriendGroup', async (request) => {
  const row = request.object;
  if (request.master || !(row.isNew() || row.dirty('name') || row.dirty('authcode'))) {
    return;
  }
  const group = await new Parse.Query('FriendGroup').equalTo('name', row.get('name')).exists('owner').first(master);
  if (!group) {
    return;
  }
  if (group.get('authcode') !== row.get('authcode')) {
    fail('invalid auth code');
  }
  if (group.id !== row.id) {
    row.unset('authcode');
  }
});
