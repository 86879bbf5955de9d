'use strict';
// Takes the one message that PcGoogleSignIn posts ({token, nonce, next}), trades the Google ID
// token at the auth host and goes on to next; any failure lands on the sign-in page.
window.addEventListener('message', function (event) {
  var next = '/map';
  function failed() {
    location.replace('/?auth=required&authError=callback_failed&next=' + encodeURIComponent(next));
  }
  try {
    var signIn = JSON.parse(event.data);
    next = signIn.next;
    fetch('https://auth.skychart.example/auth/v1/token?grant_type=id_token', {
      method: 'POST',
      credentials: 'include',
      headers: {'Content-Type': 'application/json'},
      body: JSON.stringify({provider: 'google', id_token: signIn.token, nonce: signIn.nonce})
    }).then(function (response) {
      if (!response.ok) throw new Error('grant ' + response.status);
      location.replace(next);
    }).catch(failed);
  } catch (error) {
    failed();
  }
}, {once: true});
