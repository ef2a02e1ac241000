-- The user that the example's timer runs as
INSERT INTO wf_user(user_id, user_name) VALUES ('timer', 'Timer');
